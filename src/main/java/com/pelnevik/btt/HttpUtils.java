/*
 * Builds multipart/form-data bodies by string concatenation and posts them to one path on a server
 * whose base URL comes from the btt.server system property. stringFormData writes each field as a
 * part that ends with the next boundary line, so fields can be chained after one opening boundary.
 * postForm sends that text, then any raw image bytes and a closing boundary. It reports progress
 * through the OnHTTPProgress listener and returns the response body joined without line breaks, or
 * null on failure.
 */
package com.pelnevik.btt;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	
	private static final String TAG = "HTTPUTILS";
	public static final String crlf = "\r\n";
	public static final String twoHyphens = "--";
	public static final String boundary =  "aAbXYz03qZNRjikaqlP"; 
	/**
	 * Must be set before updateNota or uploadNota, because postForm calls publish on it without a
	 * null check.
	 */
	private OnHTTPProgress progress;

	public void setOnHTTPProgress(OnHTTPProgress progress) {
		this.progress = progress;
	}

	/**
	 * Sends id, title, description, a mobile flag and the current user's cookie. There is no file
	 * part, so postForm writes only this text.
	 */
	public String updateNota(Nota nota){
		String postData = "";
		
		//--aAbXYz03qZNRjikaqlP
		//Content-Disposition: form-data; name="id"
		//
		//3238
		//--aAbXYz03qZNRjikaqlP
		
		postData += twoHyphens + boundary + crlf;
		postData += stringFormData("id", String.format("%d", nota.getId()));
		postData += stringFormData("titulo", nota.getTitle());		
		postData += stringFormData("desc", nota.getDescription());
		postData += stringFormData("mobile", "1");
		postData += stringFormData("coo", MenuActivity.getCurrentUser().getCookie());
		return postForm("/m/mu.php", postData, null);
	}

	public String uploadNota(Nota nota, boolean newbitmap) {
		String postData = twoHyphens + boundary + crlf;
		postData += "Content-Type: text/html; charset=utf-8" + crlf;
		postData += stringFormData("titulo", nota.getTitle());
		postData += stringFormData("desc", nota.getDescription());
        postData += stringFormData("tipo", String.valueOf(nota.getType() ));
        postData += stringFormData("seccion", String.valueOf(nota.getSubtype() ));
		postData += stringFormData("mobile", "1");
        // The cast requires that any nota reporting Aviso.TYPE really is an Aviso instance.
        if (nota.getType() == Aviso.TYPE)
        {
            Aviso aviso = (Aviso)nota;
            postData += stringFormData("price", String.valueOf(aviso.getPrice() ));
            postData += stringFormData("nuevo", String.valueOf(aviso.getNuevo() ));
        }

		postData += stringFormData("coo", MenuActivity.getCurrentUser().getCookie());


        byte[] bitmapData = null;
        // The bitmap is compressed to JPEG at quality 90. Only the part headers go into postData;
        // the bytes travel separately so they are written raw instead of passing through a String.
        if (newbitmap) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            nota.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            bitmapData = outputStream.toByteArray();

            postData += "Content-Disposition: form-data; name=\"userfile\";filename=\""
                    + nota.getFilename() + "\"" + crlf;
            postData += "Content-Type: application/octet-stream" + crlf;
            postData += "Content-Length: " + bitmapData.length + crlf;
            postData += "Content-Transfer-Encoding: binary" + crlf;
            // This blank line ends the part headers, and postForm writes the image bytes straight
            // after it.
            postData += crlf;
        }

		return postForm("/m/mu.php", postData, bitmapData);		
	}
	

	/**
	 * Progress runs 5, then 50 once the connection object exists, 60 once the output stream is
	 * open, 80 after the body is sent, and 100 after the response is read.
	 */
	protected String postForm(String url, String postData, byte[] attachmentData) {
		progress.publish(5);
        String result=null;
		HttpURLConnection conn = null;

        try {
            // The path given by the caller is appended to the base URL, which falls back to the
            // default when the property is unset.
            URL postUrl = new URL(System.getProperty("btt.server", "https://www.trailboard.example") + url);
            conn = (HttpURLConnection) postUrl.openConnection();
            progress.publish(50);
        } catch (Exception e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
        }

        try{
			
			conn.setDoOutput(true);
			conn.setDoInput(true);

			String postFinal = "";
			// The boundary followed by two hyphens closes the multipart body; it is written only
			// when there is an attachment.
			postFinal += crlf + twoHyphens + boundary + twoHyphens + crlf;

            int postDataLength;
            if (attachmentData != null)
                postDataLength = postData.length() + attachmentData.length + postFinal.length();
            else
                postDataLength = postData.length();

			conn.setRequestProperty("Accept", "utf-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			
			conn.connect();			
			DataOutputStream output = new DataOutputStream (conn.getOutputStream());
            progress.publish(60);
			// The body is encoded as UTF-8, so a non-ASCII title takes more bytes than characters.
			byte[] postDataBytes = postData.getBytes("utf-8"); 
			output.write(postDataBytes); 

			if (attachmentData != null) {
				output.write(attachmentData);
				postDataBytes = postFinal.getBytes("utf-8");
				output.write(postDataBytes);			
			}

			output.flush(); 		
			output.close();	

            progress.publish(80);

			// Reading the response completes the exchange, and the body is handed back to the
			// caller as text.
			BufferedInputStream input = new BufferedInputStream(conn.getInputStream());
			result = getStringFromInputStream(input);
			Log.i(TAG, result);

            progress.publish(100);
		}catch(Exception e){
			Log.d(TAG, String.valueOf(e.getMessage()));
			// Any failure ends here, including a null conn left by the first block, and the method
			// returns null instead of a body.
			return null;
		}finally {
			if (conn != null)
				conn.disconnect();
		}

		return result;
	}
		
	/**
	 * For example, stringFormData("mobile", "1") yields the Content-Disposition line, a blank
	 * line, "1", and then the boundary line that opens the next part. The value is inserted
	 * unescaped.
	 */
	public static String stringFormData(String name, String value) {
		String data = "";
		data += "Content-Disposition: form-data; name=\"" + name + "\"" + crlf;				
		data += crlf +  value + crlf + twoHyphens + boundary + crlf;	
		return data;
	}
	
   /**
    * readLine drops line terminators, so lines are joined with nothing between them, and "a\nb"
    * becomes "ab". The platform default charset is used, and on an IOException the text read so
    * far is returned.
    */
   public static String getStringFromInputStream(InputStream is) {
		 
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Receives the percentages postForm publishes: 5, 50, 60, 80 and 100.
	 */
	public interface OnHTTPProgress {
		public void publish(int percent);
	}
}
