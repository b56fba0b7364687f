/*
 * Holds a destination URI and two posters, normal and complete, each supplied as a bitmap or
 * fetched lazily from a URI. The callback getters return a ready bitmap or start one background
 * download and return null meanwhile. The callback then runs on the download thread once decoding
 * ends. The plain Bitmap getters return whatever is loaded without fetching.
 */
package udk.android.reader.view.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import udk.android.util.IOUtil;
import udk.android.util.LogUtil;

public class ReplaceContentData {
	private Bitmap posterNormal;
	private String posterNormalUri;
	private boolean posterNormalLoading;
	
	private Bitmap posterComplete;
	private String posterCompleteUri;
	private boolean posterCompleteLoading;
	
	private String destURI;
	
	// bitmap 타입으로 들어오는 경우
	public ReplaceContentData(String destURI, Bitmap posterNormal, Bitmap posterComplete) {
		this.posterNormal = null;
		this.posterNormalUri = null;
		this.posterNormalLoading = false;
		
		this.posterComplete = null;
		this.posterCompleteUri = null;
		this.posterCompleteLoading = false;
		
		this.destURI = destURI;
		this.posterNormal = posterNormal;
		this.posterComplete = posterComplete;
	}
	
	// uri 타입으로 들어오는 경우
	public ReplaceContentData(String destURI, String posterNormalUri, String posterCompleteUri) {
		this.posterNormal = null;
		this.posterNormalUri = null;
		this.posterNormalLoading = false;
		
		this.posterComplete = null;
		this.posterCompleteUri = null;
		this.posterCompleteLoading = false;
		
		// Both bitmaps start null here, so the first getter call triggers the download.
		this.destURI = destURI;
		this.posterNormalUri = posterNormalUri;
		this.posterCompleteUri = posterCompleteUri;
	}
	
	public String getDestURI() {
		return destURI;
	}
	
	public Bitmap getPosterComplete(final Runnable callback) {
		if (posterComplete != null)
			return posterComplete;
		
		boolean b = !TextUtils.isEmpty(posterCompleteUri);
		// The loading flag keeps a second download from starting while one is in flight. It is
		// reset only when an exception occurs, which lets a later call retry.
		if (b && !posterCompleteLoading) {
			posterCompleteLoading = true;
			
			(new Thread(new Runnable() {
				public void run() {
					try {
						URL dest = new URL(posterCompleteUri);
						URLConnection conn = IOUtil.openURLConnection(dest, null);
						InputStream in = conn.getInputStream();
						try {
							// Assigned from the download thread, and the callback runs on that
							// thread rather than the UI thread, so view updates must be posted by
							// the caller.
							posterComplete = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
						
						if (callback != null)
							callback.run();
					} catch (Throwable t) {
						posterCompleteLoading = false;
						LogUtil.e(t);
					}
				}
			})).start();
		}
		
		// Null is returned while loading, when there is no URI, and on the call that starts the
		// download.
		return null;
	}
	
	public Bitmap getPosterCompleteBitmap() {
		return posterComplete;
	}
	
	public Bitmap getPosterNormal(final Runnable callback) {
		if (posterNormal != null)
			return posterNormal;
		
		boolean b = !TextUtils.isEmpty(posterNormalUri);
		// Same lazy fetch as getPosterComplete, for the normal poster.
		if (b && !posterNormalLoading) {
			posterNormalLoading = true;
			
			(new Thread(new Runnable() {
				public void run() {
					try {
						URL dest = new URL(posterNormalUri);
						URLConnection conn = IOUtil.openURLConnection(dest, null);
						InputStream in = conn.getInputStream();
						try {
							posterNormal = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
						
						if (callback != null)
							callback.run();
					} catch (Throwable t) {
						posterNormalLoading = false;
						LogUtil.e(t);
					}
				}
			})).start();
		}
		
		return null;
	}
	
	public Bitmap getPosterNormalBitmap() {
		return posterNormal;
	}
	
	public void setDestURI(String destURI) {
		this.destURI = destURI;
	}
	
	/**
	 * A bitmap set here is returned by the getter from then on, with no fetch.
	 */
	public void setPosterComplete(android.graphics.Bitmap posterComplete) {
		this.posterComplete = posterComplete;
	}
	
	public void setPosterNormal(android.graphics.Bitmap posterNormal) {
		this.posterNormal = posterNormal;
	}
}
