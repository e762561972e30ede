/*
 * Builds themed Android drawables, color state lists and a theme color map from values read
 * through ConfigurationManager.getConfig(context), where context is one static application context
 * captured when the class loads. Most builders return a new drawable per call, and the state-list
 * builders compose the simpler ones: getListColorStates wraps getListBackgroundSelected,
 * getNavigationColorStates wraps getNavigationBackground, and several layered drawables tint their
 * base layer through getColoredBitmap. Lighter and darker variants of configured colors come from
 * getHsvChange, which moves only the HSV value channel. Most methods that load resources catch
 * exceptions and OutOfMemoryError, log them, call Utils.finishActivity on OutOfMemoryError and
 * return null, so callers must accept a null drawable. The nested ListBubble and Button classes
 * group the state lists for list bubbles and buttons.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.view.WindowManager;

import com.actionbarsherlock.R;
import com.zalralor.models.DataRow;

import java.util.HashMap;
import java.util.Map;

/**
 * Class with static methods for creating and manipulating drawables
 */
public class ThemeManager {
	///////////////////////////////////////////////////////////
	// CONSTANTS

	public static final String TAG = ThemeManager.class.getName();

	///////////////////////////////////////////////////////////
	// STATE CONSTANTS

	public static final boolean STATE_NORMAL = false;
	/**
	 * STATE_NORMAL and STATE_PRESSED give the isPressed argument of getNavigationBackground a
	 * readable name; getNavigationColorStates passes STATE_NORMAL for its fallback state.
	 */
	public static final boolean STATE_PRESSED = true;

	public static final boolean STATE_ENABLED = true;
	public static final boolean STATE_DISABLED = false;

	///////////////////////////////////////////////////////////
	// LIST BACKGROUND

	public static final boolean LIST_WITH_STROKE = true;
	/**
	 * LIST_WITH_STROKE is the hasStroke value the shorter getNavigationBackground and
	 * getNavigationColorStates overloads pass on.
	 */
	public static final boolean LIST_NO_STROKE = false;

	///////////////////////////////////////////////////////////
	// LIST BACKGROUND

	public static final int NO_GRADIENT = -1;
	
	///////////////////////////////////////////////////////////
	// BASIC COLORS

	public static final int LIST_ODD = 1;
	public static final int LIST_EVEN = 0;
    /**
     * NO_ALPHA (255, fully opaque) works as "keep the configured alpha": getNavigationBackground
     * and getListBackgroundSelected only rewrite alpha when the requested value is below it.
     */
    public static final int NO_ALPHA = 255;
    public static final int FULL_TRANSPARENT_ALPHA = 0;
	public static final int LIST_BG_ALPHA = 170;
	
    public static final int BUBBLE_TYPE_ADD_COMMENT = 0;
    public static final int BUBBLE_TYPE_NUMBER_OF_COMMENTS = 1;
    
    public static final int TAB_ACTIVE = 0;
    public static final int TAB_INACTIVE = 1;
    
   
    /**
     * Read once when the class is initialised and shared by every static method and both nested
     * classes; if AppContext.get() returns null at that moment, every later getResources() or
     * getConfig call here works against that null, and only getMediaPlayerHandleBackground and
     * getTabLayoutBackground test for it.
     */
    private static Context context = AppContext.get();

	///////////////////////////////////////////////////////////
	// GENERAL 

	public static GradientDrawable getDefaultImage() {
		// Placeholder frame: fill color 0 is fully transparent, so only the gray dashed border
		// shows (3 px wide, 7 px dashes, 5 px gaps), with a 200 x 275 intrinsic size and 7 px
		// rounded corners.
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(0);  
		drawable.setShape(GradientDrawable.RECTANGLE);  
		drawable.setSize(200, 275);  
		drawable.setCornerRadius(7);  
		drawable.setStroke(3, Color.GRAY, 7, 5);  
		return drawable;
	}
	
	/**
	 * A StateListDrawable picks the first added entry whose state set matches, so the empty set
	 * added last is the fallback; pressed and active show the white arrow, while selected and the
	 * fallback show the shadowed arrow.
	 */
	public static StateListDrawable getArrowRight() {
		try {
			StateListDrawable states = new StateListDrawable();
			Drawable arrowNormal =  context.getResources().getDrawable(R.drawable.arrow_right_white2x);
	        Drawable arrowPressed = context.getResources().getDrawable(R.drawable.arrow_right_shadowed2x);	        
	        states.addState(new int[] { android.R.attr.state_pressed }, arrowNormal);
	        states.addState(new int[] { android.R.attr.state_selected }, arrowPressed);
	        states.addState(new int[] { android.R.attr.state_active }, arrowNormal);
	        states.addState(new int[] {    }, arrowPressed);    
	        return states;
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;			
	}			
	
	/**
	 * Pressed and selected draw the icon over a solid fill in the configured info text color (the
	 * two layers of the LayerDrawable); active and the empty fallback show the bare icon.
	 */
	public static StateListDrawable getActionBarIcon(int source) {
		try {
			StateListDrawable states = new StateListDrawable();
			Drawable image =  context.getResources().getDrawable(source);
			Drawable[] layerList = new Drawable[] { new ColorDrawable(ConfigurationManager.getConfig(context).getListColorTextInfo()), image};
			LayerDrawable imageLayered = new LayerDrawable(layerList);
			states.addState(new int[] { android.R.attr.state_pressed }, imageLayered);
			states.addState(new int[] { android.R.attr.state_selected }, imageLayered);
			states.addState(new int[] { android.R.attr.state_active }, image);
			states.addState(new int[] {    }, image);    
			return states;
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;			
	}						

	/**
	 * The cast assumes the resource decodes to a BitmapDrawable; any other drawable type throws
	 * ClassCastException, which lands in the catch block and yields null.
	 */
	public static BitmapDrawable getTransparentTitleBackground() {
		try {
			BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.transparent_title_bg);
			bd.setAlpha(140);
			return bd;
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;
	}
	
	/**
	 * The configured navigation tab color sits underneath at alpha 165, and the header bitmap is
	 * drawn above it at alpha 150, so both stay partly see-through.
	 */
	public static Drawable getSectionHeaderBackground() {
		try {
			BitmapDrawable bmpDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.section_header_bg);
			bmpDrawable.setAlpha(150);
			ColorDrawable colorDrawable = new ColorDrawable(ConfigurationManager.getConfig(context).getNavigationTabColor());
			colorDrawable.setAlpha(165);
			Drawable[] layerList = new Drawable[] { colorDrawable, bmpDrawable};
			return new LayerDrawable(layerList);
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;
	}
						
	/**
	 * The corner radius is 10 px, the fill is the configured odd list color, and alpha 230 leaves
	 * the result slightly see-through.
	 */
	public static GradientDrawable getDefaultRoundedBackground() {
		GradientDrawable mDrawable = new GradientDrawable();  
		mDrawable.setShape(GradientDrawable.RECTANGLE);  
		mDrawable.setCornerRadius(10); 
		mDrawable.setColor(ConfigurationManager.getConfig(context).getListColorOdd()); 
		mDrawable.setAlpha(230);
		return mDrawable;		
	}
	
	/**
	 * Top-to-bottom gradient from fillColor to an end color. With gradientHsvChange null both
	 * stops equal fillColor, so the fill is flat. cornerRadius is unboxed when passed to
	 * setCornerRadius, so it must not be null. A null strokeColor means no border.
	 */
	public static GradientDrawable getRoundedBackgroundWithColorAndBorder(int fillColor, Integer strokeColor, Float cornerRadius, Float gradientHsvChange) {
		
		int endColor = 0;
		
		if (gradientHsvChange != null) {
			endColor = GraphicsHelper.changeLightness(fillColor, gradientHsvChange);
		} else {
			endColor = fillColor;
		}
		
		GradientDrawable mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[] {fillColor, endColor});
		
		mDrawable.setShape(GradientDrawable.RECTANGLE);  
		mDrawable.setCornerRadius(cornerRadius); 
		
		if (strokeColor != null) {
			mDrawable.setStroke(1, strokeColor);
		}
		
		return mDrawable;		
	}
	
	/**
	 * setAlpha here applies to the whole drawable, both the gradient fill and the stroke; compare
	 * getTransparentDrawableWithRoundCorners, which puts the alpha into the fill colors instead.
	 */
	public static GradientDrawable getDrawableWithRoundCorners(int colorTop, int colorBottom, float corners, int strokeColor, int strokeWidth, int alpha) {
		GradientDrawable mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[] {colorTop, colorBottom});
        mDrawable.setShape(GradientDrawable.RECTANGLE);  
        mDrawable.setGradientRadius((float) (60 * Math.sqrt(2.0)));
		mDrawable.setCornerRadius(corners);
		mDrawable.setStroke(strokeWidth, strokeColor);
		mDrawable.setAlpha(alpha);
		return mDrawable;		
	}
	
	/**
	 * Alpha is folded into the two gradient colors through GraphicsHelper.changeAlpha rather than
	 * set on the drawable, so the stroke keeps whatever alpha strokeColor already carries.
	 */
	public static GradientDrawable getTransparentDrawableWithRoundCorners(int colorTop, int colorBottom, float corners, int strokeColor, int strokeWidth, int alpha) {
		int topWithAlpha = GraphicsHelper.changeAlpha(colorTop, alpha);
		int bottomWithAlpha = GraphicsHelper.changeAlpha(colorBottom, alpha);
		
		GradientDrawable mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[] {topWithAlpha, bottomWithAlpha});
        mDrawable.setShape(GradientDrawable.RECTANGLE);  
        mDrawable.setGradientRadius((float) (60 * Math.sqrt(2.0)));
		mDrawable.setCornerRadius(corners);
		mDrawable.setStroke(strokeWidth, strokeColor);
		return mDrawable;		
	}
	
	/**
	 * The bottom layer is a rounded rectangle in the configured body text color at alpha 40,
	 * giving a faint tint beneath the mediabox resource drawn on top.
	 */
	public static LayerDrawable getMediaBoxBackground() {
		try {			
            GradientDrawable d = new GradientDrawable();  
            d.setColor(ConfigurationManager.getConfig(context).getListColorTextBody());        
            d.setShape(GradientDrawable.RECTANGLE);  
            d.setCornerRadius(15);
            d.setAlpha(40);
			Drawable mediaBoxPatchDrawable = context.getResources().getDrawable(R.drawable.mediabox);						
			Drawable[] layerList = new Drawable[] { d, mediaBoxPatchDrawable};
			return new LayerDrawable(layerList);
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;
	}
	
	/**
	 * A single-layer LayerDrawable around the overlay resource, returned as LayerDrawable so the
	 * return type matches getMediaBoxBackground.
	 */
	public static LayerDrawable getCalendarBoxBackground() {
		try {			
			Drawable calendarBoxPatchOverlay = context.getResources().getDrawable(R.drawable.calendar_box_overlay2x);						
			Drawable[] layerList = new Drawable[] { calendarBoxPatchOverlay};
			return new LayerDrawable(layerList);
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;
	}

	/**
	 * Corner radii come in pairs ordered top-left, top-right, bottom-right, bottom-left, so
	 * {0,0,0,0,15,15,15,15} rounds only the two bottom corners by 15 px.
	 */
	public static GradientDrawable getCalendarBoxBackgroundColor() {
			
		GradientDrawable d = new GradientDrawable();  
			
		d.setColor(ConfigurationManager.getConfig(context).getListColorTextBody());
		d.setShape(GradientDrawable.RECTANGLE);  
		d.setCornerRadii(new float [] {0,0,0,0,15,15,15,15});
		d.setAlpha(40);
		return d;
	} 	
			
    /**
     * isTop true rounds the two upper corners and false rounds the two lower ones, so a top box
     * and a bottom box stacked together read as one rounded shape; the fill is the body text color
     * at alpha 40.
     */
    public static GradientDrawable getTwoToneBoxBackgroundColor(boolean isTop){

        GradientDrawable d = new GradientDrawable();
        d.setColor(ConfigurationManager.getConfig(context).getListColorTextBody());
        d.setShape(GradientDrawable.RECTANGLE);
        if (isTop) {
        	d.setCornerRadii(new float [] {15,15,15,15,0,0,0,0});
		} else {
			d.setCornerRadii(new float [] {0,0,0,0,15,15,15,15});
		}
        d.setAlpha(40);
        return d;
	}

	/**
	 * The same gloss bitmap sits on top in both states; only the tinted base differs, using the
	 * configured button color normally and the info text color when pressed or selected.
	 */
	public static StateListDrawable getCommentBubbleDrawable() {
		try {
            BitmapDrawable glossLayer = (BitmapDrawable) context.getResources().getDrawable(R.drawable.comment_bubble_overlay);
            BitmapDrawable colorLayer = getColoredBitmap(R.drawable.comment_bubble_color, ConfigurationManager.getConfig(context).getButtonColor());
			Drawable[] layerList = new Drawable []{colorLayer, glossLayer};		
			LayerDrawable layerDrawableNormal = new LayerDrawable(layerList);

            colorLayer = ThemeManager.getColoredBitmap(R.drawable.comment_bubble_color, ConfigurationManager.getConfig(context).getListColorTextInfo());
            layerList = new Drawable []{colorLayer, glossLayer};
            LayerDrawable layerDrawableSelected = new LayerDrawable(layerList);
            
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[] { android.R.attr.state_pressed }, layerDrawableSelected);
	        drawable.addState(new int[] { android.R.attr.state_active}, layerDrawableNormal);
			drawable.addState(new int[] { android.R.attr.state_selected }, layerDrawableSelected);
	        drawable.addState(new int[] {}, layerDrawableNormal);        
			return drawable;
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;								
	}
		
	/**
	 * onlyText true tints with the info text color and false with the title text color. Only
	 * Exception is caught here; an OutOfMemoryError is already handled inside the int overload,
	 * which then returns null.
	 */
	public static BitmapDrawable getColoredBitmap(int source, boolean onlyText) {
		try {
			int colorToUse = onlyText ? ConfigurationManager.getConfig(context).getListColorTextInfo() : ConfigurationManager.getConfig(context).getListColorTextTitle();
			return getColoredBitmap(source, colorToUse) ;
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		}
		return null;
	}	

	/**
	 * Recolors a resource image with a single color while keeping its shape: the alpha mask of the
	 * image is drawn with a Paint of the given color into a mutable ARGB_8888 bitmap.
	 */
	public static BitmapDrawable getColoredBitmap(int source, int color) {
		try {
			// decodeResource returns null when the resource can't be decoded, and the next call
			// then throws a NullPointerException, which is caught and turns into a null result.
			Bitmap b = BitmapFactory.decodeResource(context.getResources(), source);
			b.setDensity(160);
			// extractAlpha returns a new bitmap holding only the alpha channel, and b now refers
			// to that mask.
			b = b.extractAlpha();
			Paint paint = new Paint(); 
			paint.setColor(color);
			// copy(..., true) gives a mutable bitmap, which a Canvas requires before it can draw
			// into it.
			Bitmap bmp = b.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(bmp);	
			// Drawing an alpha-only bitmap fills its opaque pixels with the paint color, which is
			// what applies the tint.
			canvas.drawBitmap(b, 0, 0, paint);
			
			BitmapDrawable bd = new BitmapDrawable(bmp);
			// Only the mask is recycled; bmp stays alive because the returned BitmapDrawable draws
			// it.
			b.recycle();
			return bd;						
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;
	}

	/**
	 * Parity picks the fill: position 0, 2, 4 use the configured odd color and 1, 3, 5 the even
	 * color. The optional 1 px stroke is always derived from the odd color, brightened by 3 in HSV
	 * value, whatever the row.
	 */
	public static GradientDrawable getListBackground(int position, boolean hasStroke) {
		int color = ConfigurationManager.getConfig(context).getListColorEven(); 
		if (position % 2 == 0) { //Even
			color = ConfigurationManager.getConfig(context).getListColorOdd();
		}		
			
		GradientDrawable mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM,
				new int[] {color, color});
		mDrawable.setShape(GradientDrawable.RECTANGLE);  
		if (hasStroke) {
			mDrawable.setStroke(1, getHsvChange(ConfigurationManager.getConfig(context).getListColorOdd(), 3f));
		}
		return mDrawable;		
	}		

	/**
	 * Pressed text is white; in every other state the configured title color applies, because the
	 * empty state set is listed last as the fallback.
	 */
	public static ColorStateList getListTextColorTitle() {
		return new ColorStateList(				
			new int[][] {		
				new int [] {android.R.attr.state_pressed}, new int[] { }	
			}, new int [] {Color.WHITE, ConfigurationManager.getConfig(context).getListColorTextTitle()});
	}

	public static ColorStateList getListTextColorBody() {
		return new ColorStateList(				
			new int[][] {		
				new int [] {android.R.attr.state_pressed}, new int[] { }	
			}, new int [] {Color.WHITE, ConfigurationManager.getConfig(context).getListColorTextBody()});
	}	
	
	public static ColorStateList getListTextColorInfo() {
		return new ColorStateList(				
			new int[][] {		
				new int [] {android.R.attr.state_pressed}, new int[] { }	
			}, new int [] {Color.WHITE, ConfigurationManager.getConfig(context).getListColorTextInfo()});
	}

	public static int getInfoColor() {
		return ConfigurationManager.getConfig(context).getListColorTextInfo();
	}
	
	public static int getTitleColor() {
		return ConfigurationManager.getConfig(context).getListColorTextTitle();
	}
	
	public static int getBodyColor() {
		return ConfigurationManager.getConfig(context).getListColorTextBody();
	}
		
	public static int getDefaultColor() {
		return Color.WHITE;
	}
			
	/**
	 * Builds the row background for a list item. The active state uses the background of position
	 * + 1, so it has the opposite parity: for position 2 the default is the even color and active
	 * shows the odd color. With highlightSelected, pressed and selected show the configured
	 * highlight color, and both are listed before the empty fallback so they can match first.
	 */
	public static StateListDrawable getListColorStates(int position, int alpha, boolean highlightSelected) {
		
		StateListDrawable drawable = new StateListDrawable();
		if (highlightSelected) {
			ColorDrawable highlightColor = getHighlightDrawable();
			
	        drawable.addState(new int[] { android.R.attr.state_pressed }, highlightColor);
			drawable.addState(	                
					new int[] { android.R.attr.state_active }, 
					ThemeManager.getListBackgroundSelected(position +1, alpha));
	        drawable.addState(                
	                new int[] { android.R.attr.state_selected }, 
	                highlightColor);
	        drawable.addState(
	                new int[] {  },
	                ThemeManager.getListBackgroundSelected(position, alpha));			
		} else {
			drawable.addState(	                
					new int[] { android.R.attr.state_active }, 
					ThemeManager.getListBackgroundSelected(position +1, alpha));
	        drawable.addState(
	                new int[] {  },
	                ThemeManager.getListBackgroundSelected(position, alpha));			
		}
        return drawable;	
	}
	
	/**
	 * Same state layout as the overload above, but rows use their configured colors without any
	 * alpha adjustment.
	 */
	public static StateListDrawable getListColorStates(int position, boolean highlightSelected) {
		
		StateListDrawable drawable = new StateListDrawable();
		if (highlightSelected) {
			ColorDrawable highlightColor = getHighlightDrawable();

	        drawable.addState(new int[] { android.R.attr.state_pressed }, highlightColor);
			drawable.addState(	                
					new int[] { android.R.attr.state_active }, 
					ThemeManager.getListBackgroundSelected(position +1));
	        drawable.addState(                
	                new int[] { android.R.attr.state_selected }, 
	                highlightColor);
	        drawable.addState(
	                new int[] {  },
	                ThemeManager.getListBackgroundSelected(position));
		} else {
			drawable.addState(	                
					new int[] { android.R.attr.state_active }, 
					ThemeManager.getListBackgroundSelected(position +1));
	        drawable.addState(
	                new int[] {  },
	                ThemeManager.getListBackgroundSelected(position));
		}
        return drawable;	
	}
	
	public static ColorStateList getListGroupTextColor() {
		return new ColorStateList(				
			new int[][] {		
				new int [] { }, new int[] { }	
			}, new int [] {ConfigurationManager.getConfig(context).getListGroupTextColor(),ConfigurationManager.getConfig(context).getListGroupColor()});
	}	
	
	/**
	 * Layers stretch to the full bounds, and setSize only affects the intrinsic size (100 x 2).
	 * The black layer at alpha 75 covers everything, while the white layer is inset 1 px from the
	 * top; in a 2 px divider the top pixel is base plus black and the bottom pixel is base plus
	 * black plus white.
	 */
	public static LayerDrawable getDivider() {
		GradientDrawable d = new GradientDrawable();  
		d.setColor(ConfigurationManager.getConfig(context).getListColorOdd());      		
		d.setShape(GradientDrawable.RECTANGLE);  		
		d.setSize(100, 2);
		
		GradientDrawable dBlack = new GradientDrawable();
		dBlack.setColor(0xff000000); 
		dBlack.setShape(GradientDrawable.RECTANGLE);
		dBlack.setSize(100, 1);
		dBlack.setAlpha(75);

		GradientDrawable dWhite = new GradientDrawable();
		dWhite.setColor(0xffffffff);  
		dWhite.setShape(GradientDrawable.RECTANGLE);  
		dWhite.setSize(100, 1);
		dWhite.setAlpha(75);
		
		Drawable[] layerList = new Drawable[] { d, dBlack, dWhite };
		LayerDrawable listSeparator = new LayerDrawable(layerList);
		listSeparator.setLayerInset(2, 0, 1, 0, 0); //l, t, r b		
		return listSeparator;
	}		
	
	/**
	 * A 1 px white line at alpha 115 with a 100 px intrinsic width.
	 */
	public static GradientDrawable getWhiteHighlightLine() {				
		GradientDrawable dWhite = new GradientDrawable();
		dWhite.setColor(0xffffffff);  
		dWhite.setShape(GradientDrawable.RECTANGLE);  
		dWhite.setSize(100, 1);
		dWhite.setAlpha(115);
		return dWhite;
	}
	
	public static ColorDrawable getWindowBackground() {
    	int bgColor = ConfigurationManager.getConfig(context).getWindowBackground();
        return new ColorDrawable(bgColor);
	}

	public static ColorDrawable getHighlightDrawable() {
		int highlightColor = ConfigurationManager.getConfig(context).getHighlightColor();
		return new ColorDrawable(highlightColor);
	}

    /**
     * The navigation tab color darkened by 0.3 in HSV value, as a flat fill inside a 1 px
     * near-black border.
     */
    public static GradientDrawable getNavigationBarTilePlain() {
        int tileColor = getHsvChange(ConfigurationManager.getConfig(context).getNavigationTabColor(), -.3f);
        GradientDrawable mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM,
                new int[]{tileColor, tileColor});
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setStroke(1, 0xff111111);
        return mDrawable;
    }

	///////////////////////////////////////////////////////////
	// NAVIGATION 

	public static GradientDrawable getNavigationBackground(boolean isPressed) {
        return getNavigationBackground(isPressed, NO_ALPHA, LIST_WITH_STROKE);
    }

    public static GradientDrawable getNavigationBackground(boolean isPressed, int alpha) {
        return getNavigationBackground(isPressed, alpha, LIST_WITH_STROKE);
    }

	/**
	 * Darkens the configured navigation color by 0.2 in HSV value for the bottom stop, and the top
	 * stop is 0.1 lighter than that (BOTTOM_TOP puts the first color at the bottom). getHsvChange
	 * keeps alpha, so any alpha applied first carries into both stops.
	 */
	public static GradientDrawable getNavigationBackground(boolean isPressed, int alpha, boolean hasStroke) {
        int baseColor = ConfigurationManager.getConfig(context).getNavigationTabColor();

        // Only an alpha below 255 changes the base color, so NO_ALPHA leaves its own alpha
        // untouched; for example alpha 170 with an opaque base gives both stops alpha 170.
        if (alpha < NO_ALPHA) {
            baseColor = GraphicsHelper.changeAlpha(baseColor, alpha);
        }
		int startingColor = getHsvChange(baseColor, -.2f);
		int endingColor = getHsvChange(startingColor, .1f);
		GradientDrawable mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP,
				new int[] {startingColor, endingColor});
		// Pressed rebuilds the drawable with brighter stops: bottom = normal bottom + 0.1 and top
		// = that + 0.2, so relative to the normal bottom the pressed stops sit at +0.1 and +0.3.
		if (isPressed) {
            startingColor = getHsvChange(startingColor, .1f);
            endingColor = getHsvChange(startingColor, .2f);
			mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP,
					new int[] {startingColor, endingColor});
		}
        // With a stroke, the border is 1 px in the info text color.
        if (hasStroke) {
            mDrawable.setGradientRadius(.8f);
            mDrawable.setStroke(1, ConfigurationManager.getConfig(context).getListColorTextInfo());
        }
		return mDrawable;
	}

	public static ColorStateList getNavigationTextColor() {
		int colorNormal = ConfigurationManager.getConfig(context).getNavigationTabTextColor();
		int colorPressed = ConfigurationManager.getConfig(context).getNavigationTabTextColor();
		return new ColorStateList(				
				new int[][] {		
					new int [] { }, new int[] { }	
				}, new int [] {colorPressed, colorNormal});
	}

	/**
	 * Active and inactive differ only in which configured tab color fills the rectangle; with
	 * hasRoundCorners, the radii array rounds just the top-left and top-right corners by 7 px.
	 */
	public static GradientDrawable getTabBackground(boolean isActive, boolean hasRoundCorners) {
        GradientDrawable mDrawable = null;
        if (isActive) {
			int tabColor = ConfigurationManager.getConfig(context).getTabBackground();
			mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM,
					new int[] {tabColor, tabColor});
		} else {
			int tabColor = ConfigurationManager.getConfig(context).getTabBackgroundIntactive();
			mDrawable = new GradientDrawable(Orientation.TOP_BOTTOM, 
					new int[] {tabColor, tabColor});
		}
		mDrawable.setShape(GradientDrawable.RECTANGLE);
		if (hasRoundCorners) {
			mDrawable.setCornerRadii(new float [] {7,7,7,7,0,0,0,0});
		}
		return mDrawable;
	}
	
	/**
	 * The fill is always the window background; only the active tab gets 5 px corners and a 2 px
	 * border in the list separator color, so inactive tabs blend into the window.
	 */
	public static GradientDrawable getGalleryTabBackground(boolean isActive) {
		int tabColorActive = ConfigurationManager.getConfig(context).getListSeparatorColor();
		int tabColorInActive = ConfigurationManager.getConfig(context).getWindowBackground();
		GradientDrawable mDrawable = new GradientDrawable();
		mDrawable.setShape(GradientDrawable.RECTANGLE);
		mDrawable.setColor(tabColorInActive);
		if (isActive) {
			mDrawable.setCornerRadius(5);
			mDrawable.setStroke(2, tabColorActive);
		}
		return mDrawable;
	}			
	
	/**
	 * Parity test here is odd → odd color, even → even color; with Java's remainder, negative odd
	 * positions give -1, which is also non-zero and picks the odd color.
	 */
	public static GradientDrawable getListBackgroundSelected(int position) {
		int colorOdd = ConfigurationManager.getConfig(context).getListColorOdd();
		int colorEven = ConfigurationManager.getConfig(context).getListColorEven();
		int color = colorEven;
		if (position % 2 != 0) { //Odd
			color = colorOdd;
		}
		GradientDrawable mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP,
			new int[] {color, color});
		mDrawable.setShape(GradientDrawable.RECTANGLE);	      			
		return mDrawable;
	}		
	
	/**
	 * Applies the requested alpha only when it is below 255 and the chosen configured color is
	 * fully opaque; a configured color that already has its own alpha keeps it. For example, alpha
	 * 170 with an opaque odd color at position 3 gives that color at alpha 170.
	 */
	public static GradientDrawable getListBackgroundSelected(int position, int alpha) {
		int colorEven = ConfigurationManager.getConfig(context).getListColorEven();
		int colorOdd = ConfigurationManager.getConfig(context).getListColorOdd();
        int evenAlpha = GraphicsHelper.getAlpha(colorEven);
        int oddAlpha = GraphicsHelper.getAlpha(colorOdd);
        int color = colorEven;
		if (position % 2 != 0) { //Odd
			if (alpha < NO_ALPHA) {
                if (oddAlpha == NO_ALPHA) {
                    colorOdd = GraphicsHelper.changeAlpha(colorOdd, alpha);
                }
            }
            color = colorOdd;
		} else {
            if (alpha < NO_ALPHA) {
                if (evenAlpha == NO_ALPHA) {
                    color = GraphicsHelper.changeAlpha(colorEven, alpha);
                }
            }
        }
        GradientDrawable mDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {color, color});
		mDrawable.setShape(GradientDrawable.RECTANGLE);
		return mDrawable;
	}												
	
	/**
	 * Returns null without touching resources if the shared context is null; otherwise the handle
	 * bitmap is returned at alpha 170.
	 */
	public static BitmapDrawable getMediaPlayerHandleBackground() {
		try {
			if (context == null) {
				return null;
			}
			BitmapDrawable mpHandle = (BitmapDrawable) context.getResources().getDrawable(R.drawable.mp_playnub2x);
			mpHandle.setAlpha(170);
			return mpHandle;
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;
	}


	/**
	 * DataRow data is the launcher data row; its int "footer_rgba" seeds the button color,
	 * lightened by 0.3 in HSV value.
	 */
	public static ShapeDrawable getProMediaPlayerButtonBackground() {
		DataRow data = ConfigurationManager.getConfig(context).getLauncherData();
		
		Path path = new Path();
        path.moveTo(0, 0);  //top left
        // This second moveTo replaces the first, so the outline starts at (35,0) and runs to the
        // point (48,21), down to (35,42), across to (0,42), up to (0,0), and close returns to
        // (35,0): a box with a right-pointing tip.
        path.moveTo(35, 0);
        path.lineTo(48, 21);	//right point
        path.lineTo(35, 42);	//bottom right
        path.lineTo(0, 42);
        path.lineTo(0, 0);  
        path.close();

        // PathShape scales the 50 x 42 path space to the drawable bounds, so the coordinates above
        // are proportions, not pixels.
        ShapeDrawable shape = new ShapeDrawable(new PathShape(path, 50, 42));
        
        int color = getHsvChange(data.getInt("footer_rgba"), .3f);
        // Vertical gradient in path space from the lightened color at y 0 to that color darkened
        // by 0.3 at y 50; the shader supplies the fill, and MIRROR reflects it beyond that span.
        LinearGradient gradient = new LinearGradient(25, 0, 25, 50, new int[] {color, getHsvChange(color, -.3f)}, null, Shader.TileMode.MIRROR);
        
        shape.getPaint().setColor(color);
        shape.getPaint().setShader( gradient );    
        
		return shape;
	} 
	
	/**
	 * A full-width strip, 35 units tall in path space, filled with a repeating texture made from
	 * the footer color darkened by 0.1.
	 */
	public static ShapeDrawable getProMediaPlayerTexturedBackground() {
		try {
			
			WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// Width is the default display width in pixels at call time, so the path space matches
			// the screen width.
			int width  = winMan.getDefaultDisplay().getWidth();
			
	        int color = getHsvChange(ConfigurationManager.getConfig(context).getLauncherData().getInt("footer_rgba"), -.1f);
	        // makeBitmap returns null when its own creation fails.
	        Bitmap bitmap = makeBitmap(color);
			Shader texture = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		
			Path path = new Path();
		    path.moveTo(0, 0);  //top left
		    path.moveTo(width, 0);
		    path.lineTo(width, 35);
		    path.lineTo(0, 35);
		    path.lineTo(0, 0);  
		    path.close();
		   
            // PathShape maps the width x 35 path space onto the drawable bounds.
            ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, width, 35));
            drawable.getPaint().setColor(color);
	        drawable.getPaint().setShader(texture);
	        
	        return drawable;			
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;

	}			


	
	/**
	 * A plain 45 x 35 rectangle path, with the same lightened footer gradient as
	 * getProMediaPlayerButtonBackground.
	 */
	public static ShapeDrawable getProMediaPlayerButtonBackgroundPlain() {
		DataRow data = ConfigurationManager.getConfig(context).getLauncherData();

		Path path = new Path();
		path.moveTo(0, 0);  //top left
		path.lineTo(45, 0);
		path.lineTo(45, 35);	//bottom right
		path.lineTo(0, 35);
		path.lineTo(0, 0);
		path.close();

		ShapeDrawable shape = new ShapeDrawable(new PathShape(path, 45, 35));
		
		int color = getHsvChange(data.getInt("footer_rgba"), .3f);
		LinearGradient gradient = new LinearGradient(25, 0, 25, 50, new int[] {color, getHsvChange(color, -.3f)}, null, Shader.TileMode.MIRROR);
		
		shape.getPaint().setColor(color);
		shape.getPaint().setShader( gradient );    
		
		return shape;
	} 	
	
	public static int getPlayerMainLabelColor() {
		return ConfigurationManager.getConfig(context).getPlayerMainLabelColor();
	}

	public static int getPlayerTimeLabelColor() {
		return ConfigurationManager.getConfig(context).getPlayerTimeLabelColor();
	}

	public static int getPlayerProgressColor() {
		return ConfigurationManager.getConfig(context).getPlayerProgressColor();
	}
	
	public static StateListDrawable getNavigationColorStates(int alpha) {
        return getNavigationColorStates(alpha, LIST_WITH_STROKE);
    }
		
	/**
	 * Pressed, active and selected all get the pressed navigation look; only the empty fallback,
	 * listed last, uses STATE_NORMAL.
	 */
	public static StateListDrawable getNavigationColorStates(int alpha, boolean hasStroke) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, getNavigationBackground(true, alpha, hasStroke));
        drawable.addState(new int[] { android.R.attr.state_active }, getNavigationBackground(true, alpha, hasStroke));
        drawable.addState(new int[] { android.R.attr.state_selected }, getNavigationBackground(true, alpha, hasStroke));
        drawable.addState(new int[] {  }, getNavigationBackground(STATE_NORMAL, alpha, hasStroke));
        return drawable;	
	}
	
	public static GradientDrawable getProgressViewBackground() {
		GradientDrawable d = new GradientDrawable();  
		d.setColor(ConfigurationManager.getConfig(context).getWindowBackground());      		
		d.setShape(GradientDrawable.RECTANGLE);
		d.setCornerRadius(10);
		return d;
	}

	/**
	 * Both gradient stops are Color.TRANSPARENT, so nothing is drawn, yet the result can still be
	 * set as a background.
	 */
	public static GradientDrawable getTransparentDrawable() {
		GradientDrawable transparentDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {Color.TRANSPARENT, Color.TRANSPARENT});
		transparentDrawable.setShape(GradientDrawable.RECTANGLE);
		return transparentDrawable;
	}

	/**
	 * Alpha 190 is applied to the whole drawable, on top of any alpha already in color.
	 */
	public static GradientDrawable getSemiTransparentDrawable(int color) {
		GradientDrawable semiTransparentDrawable = new GradientDrawable(Orientation.BOTTOM_TOP, new int[] {color, color});
		semiTransparentDrawable.setAlpha(190);
				semiTransparentDrawable.setShape(GradientDrawable.RECTANGLE);
		return semiTransparentDrawable;
	}
	
	/**
	 * Shifts the HSV value (brightness) component by valueChange, keeping hue, saturation and alpha.
	 * valueChange is on the 0..1 value scale, so 0.1f is a tenth of full brightness; for example,
	 * value 0.5 with -0.2f gives 0.3.
	 */
	public static int getHsvChange(int initialColor, float valueChange) {
		int R = Color.red(initialColor);
		int G = Color.green(initialColor);
		int B = Color.blue(initialColor);
		int A = Color.alpha(initialColor);
		float[] hsv = new float[3];
		Color.RGBToHSV(R, G, B, hsv);
		// Only the value channel is touched; a positive valueChange lightens the color and a negative
		// one darkens it.
		hsv[2] += valueChange;
		// HSVToColor returns an opaque color, so the original alpha A is put back afterwards;
		// without that step a translucent input would come back fully opaque.
		int preAlpha = Color.HSVToColor(hsv);
		return GraphicsHelper.changeAlpha(preAlpha, A);
	}

	/**
	 * Makes a 4 x 4 tile for a REPEAT BitmapShader: the color fills the tile, and two points 0.05
	 * lighter in HSV value at (0,0) and (2,2) repeat every 4 px into a fine diagonal dot texture.
	 */
	private static Bitmap makeBitmap(int color) {
		try {
			int dotColor = getHsvChange(color, .05f);
			// RGB_565 stores no alpha channel, so the tile is always opaque whatever alpha the
			// color carries.
			Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bitmap);
			c.drawColor(color);
			Paint p = new Paint();
			p.setColor(dotColor);
			c.drawPoint(0, 0, p);
			c.drawPoint(2, 2, p);
			return bitmap;
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;
	}			

	public static LayerDrawable getTabLayoutBackground(boolean isActive) {
		try {
			// Returns null early when either the configuration or the shared context is null,
			// before any resource is loaded.
			if (ConfigurationManager.getConfig(context) == null || context == null) {
				return null;
			}
			ColorDrawable tabBackgroundColor = new ColorDrawable(ConfigurationManager.getConfig(context).getNavigationTabColor());
			Drawable tabBackgroundBitmap = null;
			if (isActive) {
				tabBackgroundBitmap = context.getResources().getDrawable(R.drawable.tab_background_active);
			} else {
				tabBackgroundBitmap = context.getResources().getDrawable(R.drawable.tab_background_active);
			}
			Drawable[] layerList = new Drawable[] { tabBackgroundColor, tabBackgroundBitmap};						
			return new LayerDrawable(layerList);
		} catch (Exception e) {
			Logger.loge(TAG, e.toString());
		} catch (OutOfMemoryError oom) {
			Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
			Utils.finishActivity();
		}
		return null;
	}
	
	/**
	 * Only an active tab gets a drawable: the navigation color with its top corners rounded by 10
	 * px, under the tab_overlay gloss; an inactive tab returns null.
	 */
	public static LayerDrawable getGlossyTabBackground(boolean isActive) {
		if (isActive) {
			try {
				int colorValue = ConfigurationManager.getConfig(context).getNavigationTabColor();					

				GradientDrawable d = new GradientDrawable();				
				d.setColor(colorValue);
				d.setShape(GradientDrawable.RECTANGLE);
				d.setCornerRadii(new float [] {10,10,10,10,0,0,0,0});
				
				Drawable tabGloss = context.getResources().getDrawable(R.drawable.tab_overlay);						

				Drawable[] layerList = new Drawable [] { d, tabGloss };						
				return new LayerDrawable(layerList);
			} catch (Exception e) {
				Logger.loge(TAG, e.toString());
			} catch (OutOfMemoryError oom) {
				Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
				Utils.finishActivity();
			}
			return null;
		}
		return null;
	}				
	
	/**
	 * The base is the odd list color at alpha 170. Each PathShape scales its path space to the
	 * full layer bounds: the first rectangle covers its whole 2 x 10 space, so black at alpha 80
	 * covers the divider; the second covers x 2–4 of a 4-wide space, so white at alpha 80 covers
	 * the right half only.
	 */
	public static LayerDrawable getVerticalDivider() {
		GradientDrawable d = new GradientDrawable();
		d.setColor(ConfigurationManager.getConfig(context).getListColorOdd());
		d.setShape(GradientDrawable.RECTANGLE);
		d.setSize(2, 10);
        d.setAlpha(170);
        Path path = new Path();
		RectF rect = new RectF(0, 0, 2, 10);
		path.addRect(rect, Path.Direction.CW);		
		ShapeDrawable listSeparatorTop = new ShapeDrawable(new PathShape(path, 2, 10));
		listSeparatorTop.getPaint().setColor(0xff000000);
        listSeparatorTop.getPaint().setAlpha(80);

	    path = new Path();
		rect = new RectF(2, 0, 4, 10);
		path.addRect(rect, Path.Direction.CW);					        
		ShapeDrawable listSeparatorBottom = new ShapeDrawable(new PathShape(path, 4, 10));
		listSeparatorBottom.getPaint().setColor(0xffffffff);
        listSeparatorBottom.getPaint().setAlpha(80);
		Drawable[] layerList = new Drawable[] { d, listSeparatorTop, listSeparatorBottom};
		return new LayerDrawable(layerList);
	}
	
    /**
     * Below Honeycomb the bar is the configured base color with a gloss layer at alpha 170 on top;
     * from Honeycomb on it is a plain ColorDrawable. With transparency, the returned drawable is
     * set to alpha 170 on either path.
     */
    public static Drawable getActionBarBackground(boolean transparency) {
		Drawable bgDrawable;
        int baseColor = ConfigurationManager.getConfig(context).getActionBarBaseColor();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			GradientDrawable baseColorDrawable = new GradientDrawable();
	        baseColorDrawable.setColor(baseColor);
	        baseColorDrawable.setShape(GradientDrawable.RECTANGLE);
	        Drawable gloss = context.getResources().getDrawable(R.drawable.action_bar_gloss);
	        gloss.setAlpha(170);
	        Drawable[] layerDrawables = new Drawable[] {baseColorDrawable, gloss};

			LayerDrawable layerDrawable = new LayerDrawable(layerDrawables);
            if (transparency) {
                layerDrawable.setAlpha(170);
            }
	        bgDrawable = layerDrawable;
	    } else {
            ColorDrawable colorDrawable = new ColorDrawable(baseColor);
            if (transparency) {
                colorDrawable.setAlpha(170);
            }
            bgDrawable = colorDrawable;
        }
        return bgDrawable;
    }
	
	///////////////////////////////////////////////////////////
	// ACTION MODAL
	public static LayerDrawable makeActionModalFrame() {
		// Loads resources without a try/catch, so a missing resource or a failed BitmapDrawable
		// cast propagates to the caller instead of returning null.
		ConfigurationManager confMan = ConfigurationManager.getConfig(context);
		Resources res = AppContext.get().getResources();

		BitmapDrawable shadow = (BitmapDrawable) res.getDrawable(R.drawable.action_modal_shadow);
		BitmapDrawable color = getColoredBitmap(R.drawable.action_modal_color, confMan.getNavigationTabColor());
		BitmapDrawable gradient = (BitmapDrawable) res.getDrawable(R.drawable.test_ios_overlay);
		BitmapDrawable highlight = (BitmapDrawable) res.getDrawable(R.drawable.action_modal_highlight);

		// Layer order is bottom to top: shadow, tinted navigation-color body, gradient overlay,
		// highlight. setAlpha(NO_ALPHA) makes the whole stack fully opaque.
		LayerDrawable layered = new LayerDrawable(new Drawable[]{shadow, color, gradient, highlight});
		layered.setAlpha(NO_ALPHA);
		return layered;
	}			

	///////////////////////////////////////////////////////////
	// THEME MAP
	public static Map getLiveNationTheme() {

		// Builds a string-keyed theme map from the configuration, with each color passed through
		// GraphicsHelper.removeAlpha. The input text color and the italic font path are fixed
		// strings, not configuration values.
		ConfigurationManager confMan = ConfigurationManager.getConfig(context);
		Map<String, String> mapTheme = new HashMap<String, String>();
		mapTheme.put("kGlobalTextColor", GraphicsHelper.removeAlpha(confMan.getListColorTextBody()));
		mapTheme.put("kAltTextColor", GraphicsHelper.removeAlpha(confMan.getListColorTextInfo()));
		mapTheme.put("kLinkTextColor", GraphicsHelper.removeAlpha(confMan.getListColorTextInfo()));
		mapTheme.put("kNavigationBarTextColor", GraphicsHelper.removeAlpha(confMan.getNavigationTabTextColor()));
		mapTheme.put("kInputTextColor", "#333333");
		mapTheme.put("kButtonTextColor", GraphicsHelper.removeAlpha(confMan.getButtonTextColor()));
		mapTheme.put("kTitlebarTextColor", GraphicsHelper.removeAlpha(confMan.getListColorTextTitle()));
		mapTheme.put("kTabBackgroundColorStart", GraphicsHelper.removeAlpha(confMan.getTabBackground()));
		// Each paired Start/End key gets the same value, so any gradient built from this map is
		// flat; the button, positive and negative button pairs all use the one button color.
		mapTheme.put("kTabBackgroundColorEnd", GraphicsHelper.removeAlpha(confMan.getTabBackground()));
		mapTheme.put("kNavigationBarColorStart", GraphicsHelper.removeAlpha(confMan.getNavigationTabColor()));
		mapTheme.put("kNavigationBarColorEnd", GraphicsHelper.removeAlpha(confMan.getNavigationTabColor()));
		mapTheme.put("kTableBackgroundColorStart", GraphicsHelper.removeAlpha(confMan.getWindowBackground()));
		mapTheme.put("kTableBackgroundColorEnd", GraphicsHelper.removeAlpha(confMan.getWindowBackground()));
		mapTheme.put("kTableEvenColorStart", GraphicsHelper.removeAlpha(confMan.getListColorEven()));
		mapTheme.put("kTableEvenColorEnd", GraphicsHelper.removeAlpha(confMan.getListColorEven()));
		mapTheme.put("kTableOddColorStart", GraphicsHelper.removeAlpha(confMan.getListColorOdd()));
		mapTheme.put("kTableOddColorEnd", GraphicsHelper.removeAlpha(confMan.getListColorOdd()));
		mapTheme.put("kButtonColorStart", GraphicsHelper.removeAlpha(confMan.getButtonColor()));
		mapTheme.put("kButtonColorEnd", GraphicsHelper.removeAlpha(confMan.getButtonColor()));
		mapTheme.put("kPositiveButtonColorStart", GraphicsHelper.removeAlpha(confMan.getButtonColor()));
		mapTheme.put("kPositiveButtonColorEnd", GraphicsHelper.removeAlpha(confMan.getButtonColor()));
		mapTheme.put("kNegativeButtonColorStart", GraphicsHelper.removeAlpha(confMan.getButtonColor()));
		mapTheme.put("kNegativeButtonColorEnd", GraphicsHelper.removeAlpha(confMan.getButtonColor()));
		mapTheme.put("kFontItalicName", "fonts/DroidSerif-Italic.ttf");
		return mapTheme;
	}
			
	///////////////////////////////////////////////////////////
	// LIST BUBBLE STATES

	public static class ListBubble {
		/**
		 * ARROW_WIDTH and ARROW_HEIGHT are the path space of the arrow shapes in arrowColorStates,
		 * which PathShape scales to the drawable bounds; ARROW_HEIGHT/2 is integer 15.
		 */
		public static final int ARROW_HEIGHT = 30;

		public static final int ARROW_WIDTH = 15;
		
		private static ColorStateList listBubbleTextColorTitle = null;
		private static ColorStateList listBubbleTextColorBody = null;
			
		public ListBubble() {
		}
	
		/**
		 * Created on first call and cached in the static field, so later calls share one
		 * ColorStateList: white when pressed, dark gray otherwise.
		 */
		public static ColorStateList textColorTitle() {
			if (listBubbleTextColorTitle == null) {
				listBubbleTextColorTitle = new ColorStateList(
						new int[][] {
								new int[] { android.R.attr.state_pressed },
								new int[] {  }, },
						new int[] { 
								Color.WHITE,
								Color.DKGRAY, });
			}
			return listBubbleTextColorTitle;
		}
	
		public static ColorStateList textColorBody() {
			if (listBubbleTextColorBody == null) {
				listBubbleTextColorBody = new ColorStateList(
						new int[][] {
								new int[] { android.R.attr.state_pressed },
								new int[] {  }, },
						new int[] { 
								Color.WHITE,
								Color.BLACK, });
			}
			return listBubbleTextColorBody;
		}
	
		/**
		 * The last bubble uses light gray and the others white, both with 12 px corners and a
		 * transparent zero-width stroke; pressed and selected switch to a solid info-color fill.
		 * The empty fallback is added last so the specific states match first.
		 */
		public static StateListDrawable backgroundColorStates(boolean isLastBubble) {
			StateListDrawable drawable = new StateListDrawable();
			GradientDrawable normal;
			if (isLastBubble) {
				normal = ThemeManager.getDrawableWithRoundCorners(0xffcccccc, 0xffcccccc, 12, Color.TRANSPARENT, 0, NO_ALPHA);
			} else {
				normal = ThemeManager.getDrawableWithRoundCorners(Color.WHITE, Color.WHITE, 12, Color.TRANSPARENT, 0, NO_ALPHA);
			}
			
			int themeColor = ConfigurationManager.getConfig(context).getListColorTextInfo();
			GradientDrawable pressed = ThemeManager.getDrawableWithRoundCorners(themeColor, themeColor, 12, themeColor, 0, NO_ALPHA);
						
			drawable.addState(new int[] { android.R.attr.state_pressed }, pressed);
			drawable.addState(new int[] { android.R.attr.state_active }, normal);
			drawable.addState(new int[] { android.R.attr.state_selected }, pressed);
			drawable.addState(new int[] {}, normal);
	        return drawable;	
		}
	
		/**
		 * last selects the arrow direction and isLastBubble the fill: with last true the triangle
		 * points right from the left edge, otherwise it points left from the right edge. The
		 * regular arrow is light gray for the last bubble and white otherwise, matching
		 * backgroundColorStates, and the pressed/selected arrow uses the info text color.
		 */
		public static StateListDrawable arrowColorStates(boolean last, boolean isLastBubble) {
			
			Path path = new Path();
			if (last) {
				path.moveTo(0, 0);  //top left
			    path.lineTo(ARROW_WIDTH, ARROW_HEIGHT/2);	//right point
			    path.lineTo(0, ARROW_HEIGHT);	//bottom left
			    path.lineTo(0, 0);  
			    path.close();
			} else {
				path.moveTo(ARROW_WIDTH, 0);  //top right
			    path.lineTo(ARROW_WIDTH, ARROW_HEIGHT);	//bottom right 
			    path.lineTo(0, ARROW_HEIGHT/2);	//left point 
			    path.lineTo(ARROW_WIDTH, 0);  
			    path.close();
			}
			
			ShapeDrawable regular = new ShapeDrawable(new PathShape(path, ARROW_WIDTH, ARROW_HEIGHT));
			if (isLastBubble) {
				regular.getPaint().setColor(0xffcccccc);				
			} else {
				regular.getPaint().setColor(Color.WHITE);
			}
			
			ShapeDrawable active = new ShapeDrawable(new PathShape(path, ARROW_WIDTH, ARROW_HEIGHT));
			active.getPaint().setColor(ConfigurationManager.getConfig(context).getListColorTextInfo());
				
			StateListDrawable drawable = new StateListDrawable(); 
			drawable.addState(new int[] { android.R.attr.state_pressed }, active);
			drawable.addState(new int[] { android.R.attr.state_active}, regular);
			drawable.addState(new int[] { android.R.attr.state_selected }, active);
			drawable.addState(new int[] {}, regular);        
	        
	        return drawable;        
	    }		
	}

	///////////////////////////////////////////////////////////
	// BUTTON STATES

	public static class Button {

		public Button() { }

	    /**
	     * The matte overlay sits over a rounded (7 px) fill in the configured button color, or in
	     * the info text color when pressed or selected. The same overlay instance is used in both
	     * layered drawables.
	     */
	    public static StateListDrawable background() {
	        Drawable buttonFinish = context.getResources().getDrawable(R.drawable.button_overlay_matte);
			GradientDrawable buttonColor = new GradientDrawable();
			final int color = ConfigurationManager.getConfig(context).getButtonColor();
			buttonColor.setColor(color);
			buttonColor.setShape(GradientDrawable.RECTANGLE);
			buttonColor.setCornerRadius(7);

			final Drawable[] buttonDrawablesNormal = new Drawable[] {
					buttonColor,
	                buttonFinish
	        };
	        LayerDrawable layeredNormal = new LayerDrawable(buttonDrawablesNormal);
			// Insets the color layer 2 px left and right and 3 px at the bottom, so the overlay
			// extends beyond the fill on those edges.
			layeredNormal.setLayerInset(0, 2, 0, 2, 3);  //(index, left, top, right, bottom)

			GradientDrawable buttonColorPress = new GradientDrawable();
			buttonColorPress.setShape(GradientDrawable.RECTANGLE);
			buttonColorPress.setColor(ConfigurationManager.getConfig(context).getListColorTextInfo());
			buttonColorPress.setCornerRadius(7);

			final Drawable[] buttonDrawablesPressed = new Drawable[] {
					buttonColorPress,
	                buttonFinish
	        };
	        LayerDrawable layeredPressed = new LayerDrawable(buttonDrawablesPressed);
			layeredPressed.setLayerInset(0, 2, 0, 2, 3);

	        StateListDrawable states = new StateListDrawable();
	        states.addState(new int[] { android.R.attr.state_pressed }, layeredPressed);
	        states.addState(new int[] { android.R.attr.state_selected }, layeredPressed);
	        states.addState(new int[] { android.R.attr.state_active }, layeredNormal);
	        states.addState(new int[] {  }, layeredNormal);         
	        return states;
	    }		


	    /**
	     * The close button tints the close_button_color mask through getColoredBitmap, with the
	     * navigation tab color normally and the info text color when pressed or selected, beneath
	     * the shared close_button_overlay.
	     */
	    public static StateListDrawable closeButton() {
            try {
                Drawable buttonFinish = context.getResources().getDrawable(R.drawable.close_button_overlay);
                BitmapDrawable buttonColor = ThemeManager.getColoredBitmap(R.drawable.close_button_color, ConfigurationManager.getConfig(context).getNavigationTabColor());
                final Drawable[] buttonDrawablesNormal = new Drawable[] {
                        buttonColor,
                        buttonFinish
                };
                LayerDrawable layeredNormal = new LayerDrawable(buttonDrawablesNormal);

                BitmapDrawable buttonColorPress = ThemeManager.getColoredBitmap(R.drawable.close_button_color, ConfigurationManager.getConfig(context).getListColorTextInfo());
                final Drawable[] buttonDrawablesPressed = new Drawable[] {
                        buttonColorPress,
                        buttonFinish
                };
                LayerDrawable layeredPressed = new LayerDrawable(buttonDrawablesPressed);

                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[] { android.R.attr.state_pressed }, layeredPressed);
	            drawable.addState(new int[] { android.R.attr.state_active}, layeredNormal);
				drawable.addState(new int[] { android.R.attr.state_selected }, layeredPressed);
	            drawable.addState(new int[] {}, layeredNormal);
                return drawable;
            } catch (Exception e) {
                Logger.loge(TAG, e.toString());
            } catch (OutOfMemoryError oom) {
                Logger.loge(TAG, "- OutOfMemory - " + oom.toString());
                Utils.finishActivity();
            }
            return null;
	    }

	    public static ColorStateList textColor() {
	    	return new ColorStateList(
					new int[][]{
							new int[]{android.R.attr.state_pressed}, new int[]{}
					}, new int[]{
							ConfigurationManager.getConfig(context).getButtonTextColor(),
							ConfigurationManager.getConfig(context).getButtonTextColor()
					});
	    }
	}
}
