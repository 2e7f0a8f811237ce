package app.volley;

import com.android.volley.toolbox.ByteArrayPool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Variation of {@link ByteArrayOutputStream}, which uses {@link ByteArrayPool} to allocate
 * resizing backing buffer.
 */
public class PoolingByteArrayOutputStream extends ByteArrayOutputStream {

  /** Pool provider */
  public final ByteArrayPool pool;

  /** Create byte array output stream with an initial capacity of at least 256 bytes */
  public PoolingByteArrayOutputStream(ByteArrayPool pool, int size) {
    this.pool = pool;
    // Sizes below 256 are raised to 256, so a zero or negative size still gets a usable buffer.
    buf = pool.getBuf(Math.max(size, 256));
  }

  /** Make sure the buffer can hold hintCount more bytes */
  public final void ensureCapacity(int hintCount) {
    // Check if we have enough space in the buffer.
    if (count + hintCount <= buf.length) return;
    // Resize to twice the needed size.
    byte[] newBuf = pool.getBuf(2 * (count + hintCount));
    // Copy data over to new buffer.
    System.arraycopy(buf, 0, newBuf, 0, count);
    // Return old buffer to the pool.
    pool.returnBuf(buf);
    // Replace current buffer with the new one.
    buf = newBuf;
  }

  @Override
  public synchronized void write(byte[] buffer, int offset, int len) {
    // Growing first keeps the superclass from reallocating outside the pool. For example, 300
    // bytes held in a 1024-byte buffer plus 1024 more asks the pool for 2648 bytes.
    ensureCapacity(len);
    super.write(buffer, offset, len);
  }

  @Override
  public synchronized void write(int oneByte) {
    ensureCapacity(1);
    super.write(oneByte);
  }

  @Override
  public void close() throws IOException {
    // After close the buffer belongs to the pool again and buf is null, so writes must not follow.
    pool.returnBuf(buf);
    buf = null;
    super.close();
  }

  /** Returns the buffer to the pool. */
  @Override
  public void finalize() {
    pool.returnBuf(buf);
  }
}
