/*
 * Builds a multipart/form-data body for a Volley request and hands the raw network response to the
 * listener without parsing it. getBody writes one text part for each entry of getParams(), then
 * one file part for each entry of getByteData(), then the closing delimiter. Subclasses choose the
 * content by overriding those two methods; either may return null and is then skipped. The
 * boundary in the body and in getBodyContentType is the same field, so the server can split the
 * parts.
 */
package net.elnorel.jockey.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * A Volley request whose body is multipart/form-data: the text fields of getParams() and the
 * files of getByteData(). The raw network response is delivered to the listener.
 */
public class MultipartRequest extends Request<NetworkResponse>
{
	private final String twoHyphens = "--";
	private final String lineEnd = "\r\n";
	/**
	 * Fixed once per request from the clock. Each part opens with "--" + boundary + CRLF, and the
	 * same value goes into the Content-Type header.
	 */
	private final String boundary = "jockey-" + System.currentTimeMillis();

	private Response.Listener<NetworkResponse> listener;

	public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener, Response.ErrorListener errorListener)
	{
		super(method, url, errorListener);
		this.listener = listener;
	}

	@Override
	public String getBodyContentType()
	{
		return "multipart/form-data;boundary=" + boundary;
	}

	@Override
	public byte[] getBody() throws AuthFailureError
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try
		{
			Map<String, String> params = getParams();
			if (params != null)
			{
				for (Map.Entry<String, String> entry : params.entrySet())
				{
					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd);
					dos.writeBytes(lineEnd);
					// Written as raw bytes in the params encoding rather than with writeBytes,
					// which keeps only the low byte of each char, so non-ASCII values arrive
					// intact.
					dos.write(entry.getValue().getBytes(getParamsEncoding()));
					dos.writeBytes(lineEnd);
				}
			}

			Map<String, FileData> data = getByteData();
			if (data != null)
			{
				for (Map.Entry<String, FileData> entry : data.entrySet())
				{
					FileData file = entry.getValue();
					dos.writeBytes(twoHyphens + boundary + lineEnd);
					dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.fileName + "\"" + lineEnd);
					dos.writeBytes("Content-Type: application/octet-stream" + lineEnd);
					dos.writeBytes(lineEnd);
					dos.write(file.content);
					dos.writeBytes(lineEnd);
				}
			}

			// The final delimiter is the boundary with "--" on both sides, which ends the body.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null by default, so only text fields are sent. An override maps each form field name
	 * to a FileData whose fileName fills the filename attribute.
	 */
	protected Map<String, FileData> getByteData() throws AuthFailureError
	{
		return null;
	}

	@Override
	protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response)
	{
		return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(NetworkResponse response)
	{
		listener.onResponse(response);
	}

	public static class FileData
	{
		private String fileName;
		private byte[] content;

		public FileData(String fileName, byte[] content)
		{
			this.fileName = fileName;
			this.content = content;
		}
	}
}
