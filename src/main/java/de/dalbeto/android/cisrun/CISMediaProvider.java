package de.dalbeto.android.cisrun;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves files from the data folder and can also serve images reshaped on the fly, streamed
 * through a pipe. It is read only: every write or query operation throws.
 */
public class CISMediaProvider extends ContentProvider
{
	protected final String LOG_TAG = "CISMediaProvider";
	
	private static String _uri;

	@Deprecated
	public static final String URI = null;

	/**
	 * Cached after the first call, so later calls ignore the context they are given.
	 */
	public static String getURI(Context ctx)
	{
		if (_uri == null) {
			String strUri = ctx.getPackageName() + ".CISMediaProvider";
			_uri = "content://" + strUri;
		}

		return _uri;
	}

	public CISMediaProvider()
	{
	}

	/**
	 * Work item for one conversion. The stream closes the write end of the pipe, which ends the
	 * reader's input.
	 */
	public class ImageConvertData {
		public final FileOutputStream _fos;
		public final String _sFilePath;
		public final int _nMethod;
		public final int _nBgColor;
		public final Rect _rectCtrl;
		public final Rect _rectExt;

		public ImageConvertData(ParcelFileDescriptor fd, String sFilePath, int nMethod, int nBgColor, Rect rectCtrl, Rect rectExt)
		{
			_fos = new ParcelFileDescriptor.AutoCloseOutputStream(fd);
			_sFilePath = sFilePath;
			_nMethod = nMethod;
			_nBgColor = nBgColor;
			_rectCtrl = rectCtrl;
			_rectExt = rectExt;
		}
	}

	private class ImageConverterTask
	{
		/**
		 * Images with alpha are written as lossless PNG. Everything else goes out as JPEG at
		 * quality 85.
		 */
		protected void writeBitmap(Bitmap bmpImage, ImageConvertData workData)
		{
			if (bmpImage.hasAlpha()) {
				bmpImage.compress(Bitmap.CompressFormat.PNG, 100, workData._fos);
			} else {
				bmpImage.compress(Bitmap.CompressFormat.JPEG, 85, workData._fos);
			}

			try {
				workData._fos.flush();
				workData._fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * If the file cannot be decoded, this closes the pipe without writing, so the reader sees an
		 * empty stream.
		 */
		protected void doInBackground(ImageConvertData workData)
		{
			Bitmap bmpImage = BitmapFactory.decodeFile(workData._sFilePath);

			if (bmpImage == null) {
				try {
					workData._fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}

			Bitmap bmpResult = null;

			switch (workData._nMethod) {

				// Center image in ctrl area, clipping it if it is bigger
				case 1: {
					bmpResult = Bitmap.createBitmap(workData._rectCtrl.width(), workData._rectCtrl.height(), Bitmap.Config.ARGB_8888);

					// Fill with background color
					bmpResult.eraseColor(workData._nBgColor);

					Canvas canvas = new Canvas(bmpResult);

					Rect rectDst = new Rect(0, 0, workData._rectCtrl.width(), workData._rectCtrl.height());
					Rect rectSrc = new Rect(0, 0, bmpImage.getWidth(), bmpImage.getHeight());

					// Image smaller than ctrl area
					if (bmpImage.getWidth() < workData._rectCtrl.width()) {
						// Centres on each axis independently. For example, a 60 wide image in a
						// 100 wide area goes to dst left 20, right 80.
						rectDst.left = (workData._rectCtrl.width() - bmpImage.getWidth()) / 2;
						rectDst.right = rectDst.left + bmpImage.getWidth();
					}
					// Image bigger than ctrl area
					else {
						// When larger, the source is cropped around its centre instead. For
						// example, 140 wide into 100 gives src left 20, right 120.
						rectSrc.left = (bmpImage.getWidth() - workData._rectCtrl.width()) / 2;
						rectSrc.right = rectSrc.left + workData._rectCtrl.width();
					}

					// Image smaller than ctrl area
					if (bmpImage.getHeight() < workData._rectCtrl.height()) {
						rectDst.top = (workData._rectCtrl.height() - bmpImage.getHeight()) / 2;
						rectDst.bottom = rectDst.top + bmpImage.getHeight();
					}
					// Image bigger than ctrl area
					else {
						rectSrc.top = (bmpImage.getHeight() - workData._rectCtrl.height()) / 2;
						rectSrc.bottom = rectSrc.top + workData._rectCtrl.height();
					}

					canvas.drawBitmap(bmpImage, rectSrc, rectDst, null);
				} break;

				// Resize to ctrl area
				case 2: {
					bmpResult = Bitmap.createScaledBitmap(bmpImage, workData._rectCtrl.width(), workData._rectCtrl.height(), true);
				} break;

				// Fit into ctrl area keeping the aspect ratio
				case 3: {
					bmpResult = Bitmap.createBitmap(workData._rectCtrl.width(), workData._rectCtrl.height(), Bitmap.Config.ARGB_8888);

					// Fill with background color
					bmpResult.eraseColor(workData._nBgColor);

					// Scale image into ctrl area
					Canvas canvas = new Canvas(bmpResult);

					// Dest rect has size of our control area
					RectF rectDst = new RectF(0, 0, workData._rectCtrl.width(), workData._rectCtrl.height());

					// Source rect has size of our image
					RectF rectSrc = new RectF(0, 0, bmpImage.getWidth(), bmpImage.getHeight());

					// The smaller factor wins, so the whole image fits. For example, 200x100 into
					// 100x100 gives X 0.5 and Y 1, so height becomes 50, offset by 25.
					float fScaleX = rectDst.width() / rectSrc.width();
					float fScaleY = rectDst.height() / rectSrc.height();

					// Vertical ?
					if (fScaleX < fScaleY) {
						// Uses the source bottom, which equals its height because the source
						// starts at 0.
						rectDst.bottom = rectSrc.bottom * fScaleX;
						rectDst.offset(0, (workData._rectCtrl.height() - rectDst.height()) / 2);
					}
					// Horizontal
					else {
						rectDst.right = rectSrc.right * fScaleY;
						rectDst.offset((workData._rectCtrl.width() - rectDst.width()) / 2, 0);
					}

					Paint pnt = new Paint();
					pnt.setFilterBitmap(true);

					canvas.drawBitmap(bmpImage, null, rectDst, pnt);
				} break;

				// Tile image
				case 4: {
					bmpResult = Bitmap.createBitmap(workData._rectCtrl.width(), workData._rectCtrl.height(), Bitmap.Config.ARGB_8888);

					BitmapDrawable btmpDrawable = new BitmapDrawable(getContext().getResources(), bmpImage);
					btmpDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					btmpDrawable.setBounds(0, 0, workData._rectCtrl.width(), workData._rectCtrl.height());

					btmpDrawable.draw(new Canvas(bmpResult));

				} break;

				default: {
					Log.e(LOG_TAG, "CISMediaProvider: Image manipulation method code must have value between 1 and 4");
				} break;
			}

			if (bmpResult != null) {

				// Crop to extended rect if necessary
				if (!workData._rectExt.isEmpty() && !workData._rectExt.equals(workData._rectCtrl)) {
					Bitmap bmpResult2 = Bitmap.createBitmap(workData._rectExt.width(), workData._rectExt.height(), Bitmap.Config.ARGB_8888);

					// Fill with background color
					bmpResult2.eraseColor(workData._nBgColor);

					Canvas canvas = new Canvas(bmpResult2);

					// The extended rect, moved to the canvas origin, is used as the source within the
					// result bitmap. Any part outside it keeps the background colour.
					Rect rectSrc = new Rect(workData._rectExt);
					rectSrc.offset(-workData._rectCtrl.left, -workData._rectCtrl.top);
					canvas.drawBitmap(bmpResult, rectSrc, new Rect(0, 0, workData._rectExt.width(), workData._rectExt.height()), null);

					bmpImage = bmpResult2;
				} else {
					bmpImage = bmpResult;
				}
			}

			writeBitmap(bmpImage, workData);
		}
	}

	// '_' Identifies a dynamic manipulation request, followed by the canvas rectangle, the manipulation method code,
	// the background color (hex RGB) and the rectangle of the extended area (optional).
	// The following method codes exist:
	//   1 = Image is centered in the canvas-rect and clipped if it is bigger than the canvas-rect.
	//   2 = Image is scaled to match the canvas-size
	//   3 = Image is scaled to fit into the canvas-size keeping its aspect ratio, without loosing any data
	//   4 = Image will be tiled over the canvas-area without scaling
	// If the optional extended-rect is provided the result will be cropped to that area.
	// Request example: "/_/0,10,100,100/1/FFFFFF/0,0,100,100/phony.png"
	private Pattern _pattern = Pattern.compile("^(/_/([0-9]+,[0-9]+,[0-9]+,[0-9]+)/([1-4])/([0-9a-fA-F]{6})/-?([0-9]+,[0-9]+,[0-9]+,[0-9]+)?/).*");

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// Decode the request path ourselves from the raw URI string, so non-ASCII characters are handled.
		String requestPath = "";
		try {
			final String uriPrefix = getURI(getContext());
			requestPath = uri.toString();
			// Assumes the URI starts with this provider's authority string. Decoding happens after
			// the prefix is cut.
			requestPath = requestPath.substring(uriPrefix.length());
			requestPath = URLDecoder.decode(requestPath, "UTF-8");

			if (requestPath.indexOf("?") != -1) {
				requestPath = requestPath.substring(0, requestPath.indexOf("?"));
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		Matcher m = _pattern.matcher(requestPath);

		boolean dynamic = m.matches();
		Rect canvasRect = new Rect();
		Rect extendedAreaRect = new Rect(); // empty = not defined
		int nManipulationMethod = 0;
		int nBgColor = 0xFFFFFFFF;

		if (dynamic) {
			// Keeps the prefix's final '/', so the remaining path still starts with a slash.
			requestPath = requestPath.substring(m.group(1).length() - 1);

			String[] rect = m.group(2).split(",");
			int x, y;
			if (rect.length == 4) {
				x = Integer.parseInt(rect[0]);
				y = Integer.parseInt(rect[1]);
				// The last two numbers are width and height, not right and bottom. For example,
				// "0,10,100,100" gives the rect 0,10 to 100,110.
				canvasRect.set(x, y, x + Integer.parseInt(rect[2]), y + Integer.parseInt(rect[3]));
			}

			nManipulationMethod = Integer.parseInt(m.group(3));
			// Six hex digits carry no alpha byte, so the colour is made opaque.
			nBgColor = 0xFF000000 | Integer.parseInt(m.group(4), 16);

			if ((m.group(5) != null) && !m.group(5).isEmpty()) {
				rect = m.group(5).split(",");
				if (rect.length == 4) {
					x = Integer.parseInt(rect[0]);
					y = Integer.parseInt(rect[1]);
					extendedAreaRect.set(x, y, x + Integer.parseInt(rect[2]), y + Integer.parseInt(rect[3]));
				}
			}
		}

		File file;

		// Tried in order: data folder, then HTML include folder, then the path taken as given.
		// Only the first that exists is used.
		file = new File(CISGlobal.DATA_PATH + "/" + requestPath.replace("//", "/"));
		if (!file.exists()) {
			file = new File(CISGlobal.CIS_HTMLINCLUDE_PATH + "/" + requestPath.replace("//", "/"));
		}
		if (!file.exists()) {
			file = new File(requestPath.replace("//", "/"));
		}
		ParcelFileDescriptor fdResult = null;

		// Canonical paths resolve ".." and links before the check, so only files under the data
		// folder are served. Any other path gives a null result.
		if (file.exists() && file.isFile() && isInsideFolder(file, CISGlobal.DATA_PATH)) {

			// Image manipulation necessary?
			if (dynamic) {
				final ImageConverterTask task = new ImageConverterTask();

				try {
					// The conversion writes into the write end on its own thread, and the caller
					// reads from the read end as the data arrives.
					ParcelFileDescriptor[] openPipe = ParcelFileDescriptor.createPipe();
					final ImageConvertData data = new ImageConvertData(openPipe[1], file.getPath(), nManipulationMethod, nBgColor, canvasRect, extendedAreaRect);
					Thread t = new Thread(new Runnable() {
						public void run() {
							task.doInBackground(data);
						}
					});
					t.start();
					fdResult = openPipe[0];
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Just return the file
			} else {
				fdResult = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}

		return fdResult;
	}

	private static boolean isInsideFolder(File file, String baseFolder)
	{
		try {
			String base = new File(baseFolder).getCanonicalPath();
			String path = file.getCanonicalPath();
			// The separator is appended so a sibling such as "CISX" does not pass as inside "CIS".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
	{
	    throw new UnsupportedOperationException("Not supported in this provider");
    }

	@Override
    public String getType(Uri uri)
    {
		// The MIME type comes only from the extension after the last dot. If there is no dot, this
		// returns "" rather than null.
		String file = uri.getPath().toLowerCase();
		int dot = file.lastIndexOf('.');
		if (dot != -1) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			return mime.getMimeTypeFromExtension(file.substring(dot + 1));
		} else {
			return "";
		}
    }

	@Override
    public Uri insert(Uri uri, ContentValues values)
	{
	    throw new UnsupportedOperationException("Not supported in this provider");
    }

	@Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
	    throw new UnsupportedOperationException("Not supported in this provider");
    }

	@Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
	    throw new UnsupportedOperationException("Not supported in this provider");
    }

	@Override
    public boolean onCreate()
	{
		return true;
    }

}
