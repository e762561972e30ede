/*
 * Caches images as PNG files in the app cache directory, each file named by the decimal String
 * hashCode of its URL, so two URLs with equal hash codes share one file. getImage reads the file
 * first and falls back to a network download, while retrieveFile downloads, decodes and writes the
 * file only when decoding works. The put methods prefetch lists of URLs on the calling thread or a
 * new thread, then either post a callback to the main thread or mark an init step complete.
 * Lookups, path queries and cache clearing build the same file name. One instance is shared
 * through getInstance, together with its retry counter.
 */
package com.zalralor.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zalralor.app_6506.Main;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class ImageAccess
{

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static ImageAccess	instance;
	/**
	 * Bound to the main looper, so callbacks posted by put run on the main thread.
	 */
	private Handler				handler;
	public static final String	TAG			= ImageAccess.class.getName();
	/**
	 * Retry counter shared by the disk and network loops: starting at 1 with maxAttempts 2, a loop
	 * runs at attempts 1 and 2 and stops at 3, so each phase gets at most two tries; it is reset
	 * to 1 between and after phases.
	 */
	private volatile int		attempts	= 1;
	private final int			maxAttempts	= 2;

	private ImageAccess()
	{
		this.handler = new Handler( Looper.getMainLooper() );
	}

	public static ImageAccess getInstance()
	{
		if( instance == null )
		{
			instance = new ImageAccess();
		}

		return instance;
	}

	/**
	 * Returns null for an empty URL, when neither the cached file nor a download decodes, or after
	 * an OutOfMemoryError.
	 */
	public Bitmap getImage( String url, final Context ctx )
	{
		Bitmap bitmap = null;

		try
		{
			if( Utils.isEmpty( url ) )
			{
				// Resets the counter even on this early return, so the next call starts at one
				// try.
				attempts = 1;
				return bitmap;
			}

			String filename = String.valueOf( url.hashCode() );
			String path = ctx.getCacheDir().getAbsolutePath();
			String fullPath = StringHelper.build( path, "/", filename );

			SoftReference<Bitmap> result = null;
			if( exists( url ) )
			{
				long start = System.currentTimeMillis();
				// After the first pass result holds a SoftReference and is not null, so this loop
				// decodes once; a failed decode leaves result.get() null, which the network check
				// below catches.
				while( result == null && attempts <= maxAttempts )
				{
					attempts++;
					result = new SoftReference<Bitmap>( BitmapFactory.decodeFile( fullPath ) );
				}

				Logger.logv( TAG, StringHelper.build( "Transaction Duration (Disk-Image): ",
						String.valueOf( System.currentTimeMillis() - start ), "ms -> ", url ) );
			}

			// Gives the network phase its own two tries, whatever the disk loop used.
			attempts = 1;
			
			// The network is tried when the disk branch was skipped or its file did not decode.
			if( (result == null || result.get() == null) && Utils.isNetworkUp() )
			{
				// This condition also checks result.get(), so a download that fails to decode is
				// tried a second time.
				while( (result == null || result.get() == null) && attempts <= maxAttempts )
				{
					attempts++;
					result = new SoftReference<Bitmap>( retrieveFile( url, ctx ) );
				}
			}
			
			attempts = 1; //resets the retry counter
			
			// Result is still null only when no cached file exists and the network is down.
			bitmap = result == null ? null : result.get();
		}
		catch( OutOfMemoryError e )
		{
			Logger.loge( TAG, "- OutOfMemory - " + e.getMessage() );
			Utils.finishActivity();
		}
		
		return bitmap;
	}

	/**
	 * Downloads the bytes through HttpClient, decodes them and caches the file; returns null for
	 * an empty URL, a failed decode or any caught exception.
	 */
	private Bitmap retrieveFile( String url, Context ctx )
	{
		Bitmap result = null;
		if( Utils.isEmpty( url ) )
		{
			return result;
		}

		try
		{
			long start = System.currentTimeMillis();

			HttpClient httpClient = HttpClient.getInstance( ctx );
			byte[] imageBytes = httpClient.getBytes( url );
			
			Logger.logv( TAG, StringHelper.build( "Transaction Duration (Network-Image): ",
					String.valueOf( System.currentTimeMillis() - start ), "ms -> ", url ) );
			
			result = BitmapFactory.decodeByteArray( imageBytes, 0, imageBytes.length );

			// Runs only after a successful decode, so the cache file always matches a bitmap that
			// decoded.
			if( result != null )
			{
				writeFile( url, result );
			}

		}
		catch( Exception e )
		{
			Logger.loge( TAG, e.getMessage() );
			result = null;
		}
		catch( OutOfMemoryError e )
		{
			Logger.loge( TAG, "- OutOfMemory - " + e.getMessage() );
			Utils.finishActivity();
			result = null;
		}

		return result;
	}

	/**
	 * Synchronized so that put threads sharing the singleton do not write files at the same time
	 * through it; PNG is lossless, so the quality argument of 0 does not reduce image quality.
	 */
	private synchronized void writeFile( String url, Bitmap result )
	{
		String filename = String.valueOf( url.hashCode() );
		String path = AppContext.get().getCacheDir().getAbsolutePath();
		String fullPath = StringHelper.build( path, "/", filename );
		
		File bitmapFp = new File( fullPath );
		
		try
		{
			FileOutputStream fOut = new FileOutputStream( bitmapFp );
			result.compress( Bitmap.CompressFormat.PNG, 0, fOut );
			fOut.close();
		}
		catch( IOException e )
		{
			Logger.loge( TAG, e.toString() );
		}
	}

	/**
	 * Passes null bucket and process, so no init step is marked; exceptions and out-of-memory
	 * errors are logged here instead of reaching the caller.
	 */
	public void put( final List<String> urls, final Context ctx, boolean fork )
	{
		try
		{
			put( urls, ctx, fork, null, null );
		}
		catch( Exception e )
		{
			Logger.loge( TAG, e.getMessage() );
		}
		catch( OutOfMemoryError e )
		{
			Logger.loge( TAG, "- OutOfMemory - " + e.getMessage() );
			Utils.finishActivity();
		}
	}

	public void put( final String url, final Context ctx, boolean fork, final Runnable imageRetrieved )
	{
		try
		{
			put( Arrays.asList( url ), ctx, fork, imageRetrieved );
		}
		catch( Exception e )
		{
			Logger.loge( TAG, e.getMessage() );
		}
		catch( OutOfMemoryError e )
		{
			Logger.loge( TAG, "- OutOfMemory - " + e.getMessage() );
			Utils.finishActivity();
		}
	}

	/**
	 * With fork the downloads run on a new thread and the caller returns at once; without it they
	 * block the caller. The callback is posted after every URL has been tried, even if some
	 * failed, because retrieveFile catches its own errors.
	 */
	public void put( final List<String> urls, final Context ctx, boolean fork, final Runnable imageRetrieved )
	{
		if( fork )
		{
			Runnable r = new Runnable()
			{
				public void run()
				{
					writeURLs( urls, ctx, null, null );
					
					if( imageRetrieved != null )
					{
						handler.post( imageRetrieved );
					}
				}
			};
			
			// Each URL is followed by a comma, so URLs a and b give a name ending in "put() for
			// url(s): a,b,".
			String threadName = StringHelper.build( TAG, "->put() for url(s): " );
			for( String url : urls )
			{
				threadName += url + ",";
			}
			
			new Thread( r, threadName ).start();
		}
		else
		{
			writeURLs( urls, ctx, null, null );
			
			if( imageRetrieved != null )
			{
				handler.post( imageRetrieved );
			}
		}
	}
	
	/**
	 * When Utils.isEmpty reports the list empty, nothing runs and the bucket is never marked
	 * complete.
	 */
	public void put( final List<String> urls, final Context ctx, boolean fork, final Main.InitBucket bucket, final Main.InitProcesses process )
	{
		if( !Utils.isEmpty( urls ) )
		{
			if( fork )
			{
				Runnable r = new Runnable()
				{
					public void run()
					{
						writeURLs( urls, ctx, bucket, process );
					}
				};

				String threadName = StringHelper.build( TAG, "->", "put() for app init" );
				// The init name is kept only when both bucket and process are given, the same test
				// writeURLs uses before marking.
				if( (bucket == null) || (process == null) )
				{
					threadName = StringHelper.build( TAG, "->", "put()" );
				}
				
				new Thread( r, threadName ).start();
			}
			else
			{
				writeURLs( urls, ctx, bucket, process );
			}
		}
	}

	/**
	 * Downloads one URL at a time and discards the bitmaps; only the cache files they leave behind
	 * matter.
	 */
	private void writeURLs( List<String> urls, Context ctx, Main.InitBucket bucket, Main.InitProcesses process )
	{
		for( String url : urls )
		{
			retrieveFile( url, ctx );
		}

		// Marks the step after the whole list, whether or not each download worked.
		if( (bucket != null) && (process != null) )
		{
			bucket.markComplete( process );
		}
	}

	/**
	 * Returns the cache file path once the file holds an image: it downloads and writes it if
	 * missing, or checks that an existing file decodes; returns null on any failure, including an
	 * exception such as a malformed URL.
	 */
	public String getImagePath( String url )
	{
		HttpClient httpClient = HttpClient.getInstance( AppContext.get() );
		try
		{
			String filename = String.valueOf( url.hashCode() );
			String path = AppContext.get().getCacheDir().getAbsolutePath();
			String fullPath = StringHelper.build( path, "/", filename );
			File bitmapFp = new File( fullPath );

			try
			{
				if( !bitmapFp.exists() )
				{
					URL feedUrl = new URL( url );

					Bitmap img = httpClient.getImageBitmap( feedUrl );
					if( img == null )
					{
						return null;
					}
					FileOutputStream fOut = new FileOutputStream( bitmapFp );
					int compressQuality = 0;
					boolean compressed = img.compress( Bitmap.CompressFormat.PNG, compressQuality, fOut );
					fOut.close();
					if( !compressed )
					{
						return null;
					}
				}
				else
				{
					// The decoded bitmap is thrown away; decoding only proves the file is
					// readable.
					if( BitmapFactory.decodeFile( fullPath ) == null )
					{
						return null;
					}
				}
			}
			catch( OutOfMemoryError e )
			{
				Logger.loge( TAG, "- OutOfMemory - " + e.getMessage() );
				Utils.finishActivity();
				return null;
			}

			// The url parameter is reused to carry the returned path.
			url = fullPath;
		}
		catch( Exception e )
		{
			url = null;
		}

		return url;
	}

	/**
	 * Only checks that the file is present, not that it decodes.
	 */
	public boolean exists( String url )
	{
		String filename = String.valueOf( url.hashCode() );
		String path = AppContext.get().getCacheDir().getAbsolutePath();
		String fullPath = StringHelper.build( path, "/", filename );
		File bitmapFp = new File( fullPath );

		return bitmapFp.exists();
	}

	public Bitmap getImageByCachePath( String path )
	{
		Bitmap result = null;

		try
		{
			result = BitmapFactory.decodeFile( path );
		}
		catch( OutOfMemoryError e )
		{
			Logger.loge( TAG, "- OutOfMemory - " + e.getMessage() );
			Utils.finishActivity();
		}

		return result;
	}

	/**
	 * Deletes the files directly inside the livestream folder, then the folder; File.delete fails
	 * on a directory that is not empty, so nested folders with contents remain.
	 */
	public void clearLivestreamCache( Context context )
	{
		String path = context.getCacheDir() + "/livestream";

		File dir = new File( path );

		if( dir.isDirectory() )
		{
			String[] children = dir.list();

			if( children != null && children.length > 0 )
			{
				for( String element : children )
				{
					File file = new File( path + "/" + element );
					file.delete();
				}
			}

			dir.delete();
		}
	}

	public void clearCache()
	{
		clearCache( AppContext.get() );
	}

	/**
	 * Deletes every direct child of the cache directory, then tries the directory itself;
	 * subdirectories with contents are not removed because File.delete fails on them.
	 */
	public void clearCache( Context context )
	{
		String path = context.getCacheDir().getAbsolutePath();
		File dir = new File( path );

		if( dir.isDirectory() )
		{
			String[] children = dir.list();

			if( children != null && children.length > 0 )
			{
				for( String element : children )
				{
					File file = new File( path + "/" + element );
					file.delete();
				}
			}

			dir.delete();
		}

		System.gc();
	}

}
