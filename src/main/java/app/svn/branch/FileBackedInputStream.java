/*
 * Streams a ContentBuffer's content by first copying from its byte array and then reading the
 * buffer's file through a stream that is opened lazily on first need and reused afterwards. The
 * position in the array is kept in ptr. Closing closes that stream and, when asked at
 * construction, calls finish on the source.
 */
package app.svn.branch;

import app.process.errors.RepositoryException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class FileBackedInputStream extends InputStream {
	
	final ContentBuffer source;
	private final boolean finishOnClose;

	private InputStream open;
	private int ptr;
	
	FileBackedInputStream(ContentBuffer source, boolean finish) {
		this.source=source;
		this.finishOnClose=finish;
		ptr=0;
		open=null;
	}
	  
	@Override
	public int read() throws IOException {
		byte[] tmp = new byte[1];
		if (read(tmp,0,1) == -1) return -1;
		return tmp[0] & 0xFF;
	}
	
	@Override
	public int read(byte[] buf, int offset, int count) throws IOException {
		if (count==0) return 0;
		
		// The request is split between the array and the file. For example, with count 10 and 4
		// bytes left in the array, 4 bytes are copied and 6 are requested from the file.
		final int inBuf=Math.min(count, remainingInBuffer());
		final int inFile=count-inBuf;

		final long read1=copyFromBuffer(buf, offset, inBuf);
		final long read2=readFile(buf, offset+inBuf, inFile);
				
		// If the file part reports end of stream, the bytes copied from the array are returned, or
		// -1 when none were copied. Otherwise both counts are summed.
		return read2==-1 ? (read1<=0 ? -1 : (int) read1) : (int) (read1+read2);
	}

	@Override
	public void close() throws IOException {
		FileUtils.closeQuietly(open);
		// A RepositoryException from finish is rethrown as an IOException that keeps only its
		// message.
		if (this.finishOnClose) {
			try {
				source.finish();
			} catch (RepositoryException e) {
				throw new IOException(e.getMessage());
			}
		}
	}

	private int readFile(byte[] buffer, int offset, int length) throws IOException {
		// A zero length returns 0 without opening the file. An in-memory source has no file part,
		// so it reports end of stream here.
		if (length==0) return 0; else return source.isInMemory() ? -1 : copyTo(openStream(), buffer, offset, length);
	}
	private int copyTo(InputStream stream, byte[] buffer, int offset, int length) throws IOException {
		return stream.read(buffer, offset, length);
	}
	private InputStream openStream() throws FileNotFoundException {
		if (open==null) {
			Preconditions.checkNotNull(this.source.file);
			open=new BufferedInputStream(new FileInputStream(this.source.file));
		}
		return open;
	}

	private long copyFromBuffer(byte[] buffer, int offset, int length) {
		System.arraycopy(this.source.buffer, ptr, buffer, offset, length);
		ptr+=length;
		return length;
	}
	private int remainingInBuffer() {
		return bufferSize() - ptr;
	}
	private int bufferSize() {
		// A source that is not in memory has its array treated as holding 1,048,576 bytes (1 <<
		// 20) before reading moves to the file.
		return source.isInMemory() ? (int) source.length : (1 << 20); 
	}
}
