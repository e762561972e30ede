/*
 * Looks up integer resource values by name through reflection on the nested $id, $layout and
 * $drawable classes of a supplied resource class. The constructor loads the three nested classes
 * once, and each getter finds the named static field, caches the Field for its kind and reads the
 * int value. Every failed lookup is logged and returned as 0, and confirmResourcesExist relies on
 * that 0 to treat a name as absent.
 */
package com.cyberen.sdk.ui.internal;

import com.cyberen.sdk.core.internal.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;

public class SonicResources {

    private static final String TAG = "SonicResources";

    /**
     * Caches from resource name to reflected Field, one per kind. Only fields that were found are
     * stored, so a missing name is reflected on again at every call.
     */
    private Hashtable<String, Field> mFieldIdMap = new Hashtable<String, Field>();
    private Hashtable<String, Field> mFieldLayoutMap = new Hashtable<String, Field>();
    private Hashtable<String, Field> mFieldDrawableMap = new Hashtable<String, Field>();
    /**
     * Nested classes that the constructor resolved. Any class that failed to load stays null, and
     * every lookup of that kind then ends in the catch and returns 0.
     */
    private Class<?> mIdClazz;
    private Class<?> mLayoutClazz;
    private Class<?> mDrawableClazz;
    private Class<?> mResourceClazz;

    /**
     * Each nested class is loaded in its own try, so one missing kind does not stop the other two
     * from loading.
     */
    public SonicResources( Class<?> resourceClazz ) {
        mResourceClazz = resourceClazz;

        try {
            mIdClazz = Class.forName( mResourceClazz.getName() + "$id" );
        } catch( Exception e ) {
            Log.e( TAG, "Failed to get ID class", e );
        }

        try {
            mLayoutClazz = Class.forName( mResourceClazz.getName() + "$layout" );
        } catch( Exception e ) {
            Log.e( TAG, "Failed to get ID class", e );
        }

        try {
            mDrawableClazz = Class.forName( mResourceClazz.getName() + "$drawable" );
        } catch( Exception e ) {
            Log.e( TAG, "Failed to get ID class", e );
        }
    }

    /**
     * Throws a RuntimeException that names every requested name resolving to 0 as an id, as a
     * layout and as a drawable. A name found in any one of these kinds passes. Calling it with no
     * names does nothing.
     */
    public void confirmResourcesExist( String... resourceIds ) {
        ArrayList<String> missing = new ArrayList<String>();
        for ( String resourceId : resourceIds ) {
            if ( getResourceId( resourceId ) == 0 &&
                    getResourceLayout( resourceId ) == 0 &&
                    getResourceDrawable( resourceId ) == 0 ) {
                missing.add( resourceId );
                Log.e( TAG, "Unable to find required resource: " + resourceId );
            }
        }

        if ( missing.size() > 0 ) {
            StringBuffer missingMessage = new StringBuffer();
            for ( String missingResource : missing ) {
                // The separator goes before every entry except the first, so missing x and y give
                // "x, y".
                if ( missingMessage.length() > 0 ) {
                    missingMessage.append( ", " );
                }
                missingMessage.append( missingResource );
            }

            throw new RuntimeException( "Required resource IDs do not exist: " + missingMessage );
        }
    }

    /**
     * Uses a double-checked lookup. The unlocked get serves fields already cached. The second get
     * inside the lock keeps two threads that both missed from reflecting the same name twice.
     */
    public int getResourceDrawable( String resourceId ) {
        int res = 0;

        try {
            Field resField = mFieldDrawableMap.get( resourceId );
            if ( resField == null) {
                synchronized( this ) {
                    resField = mFieldDrawableMap.get( resourceId );
                    if ( resField == null) {
                        resField = mDrawableClazz.getDeclaredField( resourceId );
                        if ( resField != null) {
                            mFieldDrawableMap.put( resourceId, resField );
                        }
                    }
                }
            }
            // The field is static, so the receiver is null. If the class or field was missing, the
            // exception lands in the catch and the method returns 0.
            res = resField.getInt( null );
            Log.v( TAG, "ResourceDrawable - " + resourceId + ", value - " + res );
        } catch( Exception e ) {
            Log.e( TAG, "No resource drawable: " + resourceId );
        }

        return res;
    }

    /**
     * Same cached, double-checked scheme as getResourceDrawable, reading from the $id class.
     */
    public int getResourceId( String resourceId ) {
        int res = 0;

        try {
            Field resField = mFieldIdMap.get( resourceId );
            if ( resField == null) {
                synchronized( this ) {
                    resField = mFieldIdMap.get( resourceId );
                    if ( resField == null) {
                        resField = mIdClazz.getDeclaredField( resourceId );
                        if ( resField != null) {
                            mFieldIdMap.put( resourceId, resField );
                        }
                    }
                }
            }
            res = resField.getInt( null );
            Log.v( TAG, "ResourceId - " + resourceId + ", value - " + res );
        } catch( Exception e ) {
            Log.e( TAG, "No resource id: " + resourceId );
        }

        return res;
    }

    /**
     * Same scheme for the $layout class; 0 means the layout name could not be resolved.
     */
    public int getResourceLayout( String resourceId ) {
        int res = 0;

        try {
            Field resField = mFieldLayoutMap.get( resourceId );
            if ( resField == null) {
                synchronized( this ) {
                    resField = mFieldLayoutMap.get( resourceId );
                    if ( resField == null) {
                        resField = mLayoutClazz.getDeclaredField( resourceId );
                        if ( resField != null) {
                            mFieldLayoutMap.put( resourceId, resField );
                        }
                    }
                }
            }
            res = resField.getInt( null );
            Log.v( TAG, "ResourceLayout - " + resourceId + ", value - " + res );
        } catch( Exception e ) {
            Log.e( TAG, "No resource layout: " + resourceId );
        }

        return res;
    }
}
