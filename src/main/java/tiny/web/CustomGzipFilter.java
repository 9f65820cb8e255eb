/*
 * Wraps each response of the Jetty includable gzip filter so that content types starting with
 * "image/" go out uncompressed, and adds a "Vary: Accept-Encoding" header whenever gzip encoding
 * is applied. Compression is switched off by calling the wrapper's noGzip method through
 * reflection, looked up once when the class loads.
 */
package tiny.web;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.servlet.GzipFilter;
import org.mortbay.servlet.jetty.IncludableGzipFilter;

public class CustomGzipFilter extends IncludableGzipFilter
{
	/**
	 * Resolved during class initialisation; if noGzip cannot be found or made accessible, the
	 * AssertionError stops this filter class from loading.
	 */
	private static final Method NO_GZIP_METHOD = getNoGzipMethod();
	
	
	private static Method getNoGzipMethod()
	{
		try
		{
			Method m = GZIPResponseWrapper.class.getDeclaredMethod("noGzip");
			m.setAccessible(true);
			return m;
		}
		catch (SecurityException e)
		{
			throw new AssertionError(e);
			
		}
		catch (NoSuchMethodException e)
		{
			throw new AssertionError(e);
		}
	}
	
	
	private class CustomGZIPResponseWrapper extends GZIPResponseWrapper
	{
		
		public CustomGZIPResponseWrapper(HttpServletRequest request, HttpServletResponse response)
		{
			super(request, response);
		}
		
		
		@Override
		public void setContentType(String ct)
		{
			super.setContentType(ct);
			
			// A null content type and every non-image type keep the default gzip decision of the
			// base wrapper.
			if (ct != null
					&& ct.startsWith("image/"))
			{
				try
				{
					NO_GZIP_METHOD.invoke(this);
				}
				catch (Exception e)
				{
					throw new AssertionError(e);
				}
			}
		}
	}
	
	
	@Override
	protected GZIPResponseWrapper newGZIPResponseWrapper(HttpServletRequest request, HttpServletResponse response)
	{
		return new CustomGZIPResponseWrapper(request, response)
		{
			@Override
			protected GzipStream newGzipStream(HttpServletRequest request, HttpServletResponse response, long contentLength, int bufferSize, int minGzipSize) throws IOException
			{
				return new GzipStream(request, response, contentLength, bufferSize, minGzipSize)
				{
					@Override
					protected boolean setContentEncodingGzip()
					{
						boolean contentEncodingGzip = super.setContentEncodingGzip();
						
						if (contentEncodingGzip)
						{
							// Set only when gzip encoding was actually chosen, so caches keep
							// compressed and plain copies apart by Accept-Encoding and do not
							// serve a gzipped body to a client that did not ask for one.
							_response.setHeader("Vary", "Accept-Encoding");
						}
						
						return contentEncodingGzip;
					}
				};
			}
		};
	}
}
