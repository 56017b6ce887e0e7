/*
 * Byte stream helpers: two loops that move data from an input stream to an output stream, a reader
 * that gathers a whole stream into one array, and close helpers that log instead of throwing. The
 * copy and read methods neither close nor flush the streams they are given, so callers pair them
 * with closeStream.
 */
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/**
 * @Description 流操作工具类
*/
public class HRStreamUtils
{
	/**
	 * 记录日志
	 */
	private static final Logger LOGGER = Logger.getLogger(HRStreamUtils.class);
	
	/**
	 * Method: copy 
	 * Description: (将输入流中的数据拷贝至输出流中) <br/>
	 * @param in 输入流
	 * @param out 输出流
	 * @param blockSize 进行数据交换的缓冲区大小(> 0)
	 * @return int(拷贝的数据量)
	 * @throws IOException 异常
	 */
	public static int copy(InputStream in, OutputStream out, int blockSize)
			throws IOException
	{
		int size = 0;
		byte[] block = new byte[blockSize];
		
		int count;
		while (true)
		{
			// Only -1 ends the loop; a read of zero bytes writes nothing and reads again. The
			// total counts bytes written, e.g. reads of 4096, 4096 and 100 with blockSize 4096
			// return 8292.
			count = in.read(block, 0, blockSize);
			if (count > 0)
			{
				out.write(block, 0, count);
				size += count;
				continue;
			}
			if (count == -1)
			{
				return size;
			}
		}
	}
	
	/**
	 * 功能：(读取输入流)
	 * 
	 * @param in 输入流
	 * @return byte[] 读取的输入流
	 * @throws IOException
	 */
	public static byte[] readInputStream(InputStream in) throws IOException
	{
		byte[] buffer = new byte[0];
		
		byte[] perReadBuffer = new byte[32768];
		
		int len;
		while ((len = in.read(perReadBuffer)) != -1)
		{
			// Each read grows the result by exactly len bytes through a new array: reads of 32768
			// then 7232 bytes give arrays of 32768 then 40000. An empty stream yields a
			// zero-length array, never null.
			byte[] temp = new byte[buffer.length + len];
			
			System.arraycopy(buffer, 0, temp, 0, buffer.length);
			System.arraycopy(perReadBuffer, 0, temp, buffer.length, len);
			
			buffer = temp;
		}
		
		return buffer;
	}
	
	/**
	 * 关闭InputStream
	 */
	public static final void closeStream(InputStream in)
	{
		if (null != in)
		{
			try
			{
				in.close();
			}
			catch (Exception ex)
			{
				// Close failures are logged with the exception and swallowed, so the helper can
				// sit in a finally block without replacing an earlier exception.
				LOGGER.error("", ex);
			}
		}
	}
	
	/**
	 * 关闭OutputStream
	 */
	public static final void closeStream(OutputStream out)
	{
		if (null != out)
		{
			try
			{
				out.close();
			}
			catch (Exception ex)
			{
				LOGGER.error("", ex);
			}
		}
	}
	
	/**
	 * 关闭RandomAccessFile
	 */
	public static final void closeStream(RandomAccessFile raf)
	{
		if (null != raf)
		{
			try
			{
				raf.close();
			}
			catch (Exception ex)
			{
				LOGGER.error("", ex);
			}
		}
	}
	
	/**
	 * 转发输入流到输出流
	 * 
	 * @param in
	 *            输入流
	 * @param out
	 *            输出流
	 * @throws IOException
	 */
	public static final void forwardStream(InputStream in, OutputStream out)
			throws IOException
	{
		// Unlike copy, this loop uses a fixed 32768-byte buffer and reports no byte count.
		byte[] buf = new byte[32768];
		int read;
		while ((read = in.read(buf)) != -1)
		{
			out.write(buf, 0, read);
		}
	}
}
