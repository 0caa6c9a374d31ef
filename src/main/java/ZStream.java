/**
 * Holds the input and output buffers and counters of the deflate compressor.
 *
 */
public final class ZStream {
  // next input byte
  public byte[] next_in;
  // offset of next input byte
  public int next_in_index;
  // number of bytes available at next_in
  public int avail_in;
  // total nb of input bytes read so far
  public long total_in;

  // next output byte should be put there
  public byte[] next_out;
  // offset of next output byte
  public int next_out_index;
  // remaining free space at next_out
  public int avail_out;
  // total nb of bytes output so far
  public long total_out;

  // last error message, NULL if no error
  public String msg;

  /**
   * Used to store the state.
   */
  public DeflateState state;

  public int pending_len;

  /**
   * Adler-32 checksum of all input bytes.
   */
  public long adler;

  /**
   * readOut uses this to fold each input byte into adler.
   */
  public AdlerChecksum checksum = new AdlerChecksum();

  /**
   * Constructor.
   *
   */
  public ZStream() {
  }


  /**
   * Initializes deflate of instance.
   *
   * @param level compression level
   * @return result status
   */
  public int deflateInit(int level) {
      // Uses window bits 15 and keeps the stream wrapper, because nowrap is false.
      return initWithWindow(level, 15);
  }

  /**
   * Initializes deflate of instance.
   *
   * @param level compression level
   * @param bits windows bits
   * @return result status
   */
  public int initWithWindow(int level, int bits) {
      return initStream(level, bits, false);
  }

  /**
   * Initializes deflate of instance.
   *
   * @param level compression level
   * @param bits windows bits
   * @param nowrap if set, the window bits are passed negated
   * @return result status
   */
  public int initStream(int level, int bits, boolean nowrap) {
      state = new DeflateState();
      // With nowrap set, the bits are passed negated, so 15 becomes -15.
      return state.deflateInit(this, level, nowrap ? -bits : bits);
  }

  /**
   * Main function of compressing data.
   *
   */
  public int deflate(int flush_mode) {
      // Returns -2 before initialisation and after deflateEnd, since deflateEnd clears state.
      if (state == null) {
      	return -2;
      }
      return state.deflate(this, flush_mode);
  }

  /**
   * Deallocates all structures.
   */
  public int deflateEnd() {
      if (state == null) {
          return -2;
      }
      int ret = state.deflateEnd();
      state = null;
      return ret;
  }

  /**
   * Flushes pending data into output buffer.
   */
  public void flushPending() {
      // Copies at most avail_out bytes, so with avail_out set to 1 each call moves one byte. The
      // remainder stays pending for the next call.
      int len = state.pending;

      if (len > avail_out) {
          len = avail_out;
      }
      if (len == 0) {
          return;
      }

      if (state.pendingBuf.length <= state.pendingOut ||
          next_out.length <= next_out_index ||
          state.pendingBuf.length < (state.pendingOut + len) ||
          next_out.length < (next_out_index + len)) {
          System.out.println(state.pendingBuf.length + ", " + state.pendingOut +
            ", " + next_out.length + ", " + next_out_index + ", " + len);
          System.out.println("avail_out=" + avail_out);
      }

      System.arraycopy(state.pendingBuf, state.pendingOut, next_out, next_out_index, len);

      next_out_index += len;
      state.pendingOut += len;
      total_out += len;
      avail_out -= len;
      state.pending -= len;
      // Once pending data is drained, pendingOut returns to 0 so the next pending data starts at
      // the buffer's beginning.
      if (state.pending == 0) {
          state.pendingOut = 0;
      }
  }

  /**
   * Copies up to size bytes of input into buf, updating the checksum when enabled.
   *
   */
  public int readOut(byte[] buf, int start, int size) {
      // Copies min(avail_in, size) bytes. With avail_in 1 and size 100, one byte is copied. It
      // returns 0 and leaves the counters alone when there is nothing to copy.
      int len = avail_in;

      if (len > size)
        len = size;
      if (len == 0)
        return 0;

      avail_in -= len;

      // The checksum is updated only when noHeader is 0.
      if (state.noHeader == 0) {
        adler = checksum.update(adler, next_in, next_in_index, len);
      }
      System.arraycopy(next_in, next_in_index, buf, start, len);
      next_in_index += len;
      total_in += len;
      return len;
  }
}
