/*
 * Stores the pending request queue in one file in the app's writable directory. write turns each
 * request into JSON through ApiUtils, encodes the array with MRGS.encode using a key string built
 * from ENCRIPT_BUFFER, and writes the result. read decodes the file the same way and rebuilds the
 * requests. Both methods are synchronized on the instance, so a read and a write on the same
 * object do not overlap.
 */
package games.my.mrgs.internal.api;

import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RequestStorage {
	private static final String FILE_NAME = "request_buf.buf";

	// Obfuscated key; each entry is XORed with (39 + index) by encryptString.
	public static final int[] ENCRIPT_BUFFER = new int[] {
			0x00 /* KEY_PLACEHOLDER */
	};

	/**
	 * read and write both build their key through this method, so encode and decode always get the
	 * same key bytes from the same array.
	 */
	@NonNull
	private String encryptString(int[] key) {
		String encrBuff = "";
		for (int i = 0; i < key.length; i++) {
			char b = (char) (key[i] ^ (39 + i));
			encrBuff += b;
		}
		return encrBuff;
	}

	@NonNull
	public synchronized List<HttpRequest> read() {
		List<HttpRequest> result = new ArrayList<>();
		byte[] data = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + FILE_NAME);

		// A missing file or a failed decode gives an empty list rather than an exception.
		if (data != null) {
			data = MRGS.decode(data, encryptString(ENCRIPT_BUFFER).getBytes());

			if (data != null) {
				try {
					String textData = new String(data, Charset.forName("utf-8"));
					JSONArray jsonArray = new JSONArray(textData);
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each entry is parsed on its own, so one bad entry is logged and skipped
						// while the others are kept.
						try {
							HttpRequest request = ApiUtils.fromJson(jsonArray.getJSONObject(i));
							result.add(request);
						} catch (Exception e) {
							Log.e("MRGService", e.getMessage(), e);
						}
					}
				} catch (Exception e) {
						Log.e("MRGService", e.getMessage(), e);
				}
			}
		}
		return result;
	}

	public synchronized void write(@NonNull List<HttpRequest> requests) throws IOException {
		JSONArray jsonArray = new JSONArray();
		// A request that fails toJson is logged and left out of the file, so the stored array can
		// hold fewer entries than the list passed in.
		for (HttpRequest request : requests) {
			try {
				jsonArray.put(ApiUtils.toJson(request));
			} catch (JSONException e) {
				Log.e("MRGService", e.getMessage(), e);
			}
		}

		// An empty list still writes an encoded empty JSON array.
		byte[] enc = MRGS.encode(jsonArray.toString().getBytes(), encryptString(ENCRIPT_BUFFER).getBytes());
		MRGSFileManager.writeFile(enc, MRGSFileManager.getWritableAppPath() + FILE_NAME);
	}
}
