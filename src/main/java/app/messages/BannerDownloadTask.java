/*
 * Downloads each named banner image over HTTP on a background thread, decodes it into a Bitmap and
 * writes each decoded image as a PNG into the app's cache directory under the same name.
 * doInBackground returns one list slot per requested name, in request order, holding null where no
 * bitmap was produced. onPostExecute then passes the key and that list to the listener, cast to
 * the background scan activity. The connection, stream, bitmap and response code sit in fields
 * that each loop pass overwrites.
 */
package app.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.integrity.ScanListener;
import common.log.Logger;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;

import common.text.DecodedStrings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public final class BannerDownloadTask extends AsyncTask<String, Integer, ArrayList<Bitmap>> {
	/**
	 * Each requested name is appended to this prefix as is, with no encoding, to form the download
	 * URL.
	 */
	public String baseUrl = "https://download.banners.example/B2B2C/AD/";
	public InputStream is = null;
	public Bitmap bm = null;
	public HttpURLConnection conn = null;
	public int result = -1;
	public String key;
	public Context context;
	public ScanListener listener;
	
	public BannerDownloadTask(Context context, String key, ScanListener listener) {
		this.listener = listener;
		this.key = key;
		this.context = context;
	}
	
	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}
	
	/**
	 * 호출 : publishProgress()
	 * 매개 : Integer... values
	 */
	@Override
	public void onProgressUpdate(Integer[] values) {
		
	}
	
	@Override
	public ArrayList<Bitmap> doInBackground(String[] file) {
		int size = file.length;
		ArrayList<Bitmap> list = new ArrayList<Bitmap>();
		for(int i=0; i < size; i++) {
			Bitmap bitmap = null;
			boolean isSave = true;
			try {
				URL myFileUrl = new URL(baseUrl+file[i]);
				conn = (HttpURLConnection)myFileUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				// Only HTTP 200 is decoded; any other code leaves the bitmap for this name null.
				result = conn.getResponseCode();
				if(result == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
					// decodeStream returns null when the body is not a decodable image, and that
					// null flows on as a missing entry.
					bm = BitmapFactory.decodeStream(is);
					is.close();
					Logger.log("BannerDownloadAsyncTask", DecodedStrings.decodeMessage("") + file[i]);
					bitmap = bm;
				} else {
					Logger.log("BannerDownloadAsyncTask", Logger.decode("") + file[i]);
				}
			} catch (IOException e) {
				Logger.log("BannerDownloadAsyncTask", DecodedStrings.decodeMessage(""));
				if(conn != null) {
					conn.disconnect();
				}
			}
			
			// Added before the save attempt, so a failed cache write still keeps the decoded
			// bitmap in the returned list.
			list.add(bitmap);
			
			//파일 저장
			String fName = file[i];
			// The cache file is named after the requested name, so downloading the same name again
			// overwrites the earlier file.
			String filepath = context.getCacheDir().getAbsolutePath()+"/"+fName;
			File fileCacheItem = new File(filepath);

			if(bitmap == null) {
				isSave = false;
			} else {
				try {
					fileCacheItem.createNewFile();
					FileOutputStream out = new FileOutputStream(fileCacheItem);
					// PNG is lossless, so the quality value 90 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.close();
				} catch(IOException e) {
					e.printStackTrace();
					isSave = false;
				}
			}

			// isSave is false both when nothing was decoded and when writing the cache file
			// failed.
			Logger.log("BannerDownloadAsyncTask", (isSave ? Logger.decode("") : DecodedStrings.decodeMessage("")) + file[i]);
		}
		
		return list;
	}

	@Override
	public void onPostExecute(ArrayList<Bitmap> bitmap) {
		super.onPostExecute(bitmap);
		// Because every requested name adds a slot, this holds whenever at least one name was
		// passed, even if every slot is null.
		if(bitmap.size() > 0) {
			((BackgroundScanActivity) listener).onBannersDownloaded(key, bitmap);
		}
	}
}
