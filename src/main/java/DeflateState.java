import com.jcraft.jzlib.Deflater;

/**
 * The deflate engine that ZStream drives. Input is taken through ZStream.readOut, compressed by
 * jzlib's raw deflate into pendingBuf, and drained by ZStream.flushPending. With noHeader 0 the
 * stream carries the zlib header and the Adler-32 trailer.
 */
public final class DeflateState {
  // number of compressed bytes in pendingBuf not yet flushed
  public int pending;
  // offset of the next pending byte
  public int pendingOut;
  // compressed output waiting to be flushed
  public byte[] pendingBuf;
  // 0 for a zlib stream, nonzero for raw deflate without header and trailer
  public int noHeader;

  private Deflater engine;
  private final byte[] input = new byte[512];
  private boolean finished;

  /**
   * Initializes the compressor.
   *
   * @param strm stream to compress
   * @param level compression level
   * @param bits window bits, negative for raw deflate
   * @return result status, 0 on success
   */
  public int deflateInit(ZStream strm, int level, int bits) {
      noHeader = bits < 0 ? 1 : 0;
      if (bits < 0) {
          bits = -bits;
      }
      engine = new Deflater();
      int err = engine.init(level, bits, true);
      if (err != 0) {
          return err;
      }
      pendingBuf = new byte[512];
      pending = 0;
      pendingOut = 0;
      // a null buffer gives the initial Adler-32 value
      strm.adler = strm.checksum.update(0, null, 0, 0);
      if (noHeader == 0) {
          // CMF names deflate and the window size; FLG makes CMF * 256 + FLG a multiple of 31.
          int header = (8 + ((bits - 8) << 4)) << 8;
          header += 31 - header % 31;
          put(header >> 8);
          put(header);
      }
      return 0;
  }

  /**
   * Compresses the available input once nothing is pending, then flushes what fits into the
   * output.
   *
   * @param strm stream to compress
   * @param flush flush mode: 0 none, 3 full flush, 4 finish
   * @return 1 once the finished stream is all flushed, 0 to go on, or an error status
   */
  public int deflate(ZStream strm, int flush) {
      if (pending == 0 && !finished) {
          engine.next_in = input;
          engine.next_in_index = 0;
          engine.avail_in = strm.readOut(input, 0, input.length);
          engine.next_out = pendingBuf;
          engine.next_out_index = 0;
          engine.avail_out = pendingBuf.length;
          int err;
          do {
              if (engine.avail_out == 0) {
                  grow(engine.next_out_index);
                  engine.next_out = pendingBuf;
                  engine.avail_out = pendingBuf.length - engine.next_out_index;
              }
              err = engine.deflate(flush);
          } while (err == 0 && engine.avail_out == 0);
          pending = engine.next_out_index;
          pendingOut = 0;
          // -5 only says that no progress was possible
          if (err == 1) {
              finished = true;
              if (noHeader == 0) {
                  put((int) (strm.adler >> 24));
                  put((int) (strm.adler >> 16));
                  put((int) (strm.adler >> 8));
                  put((int) strm.adler);
              }
          } else if (err != 0 && err != -5) {
              strm.msg = engine.msg;
              return err;
          }
      }
      strm.flushPending();
      return finished && pending == 0 ? 1 : 0;
  }

  /**
   * Frees the compressor.
   *
   * @return result status, 0 on success
   */
  public int deflateEnd() {
      pendingBuf = null;
      return engine.end();
  }

  private void put(int b) {
      if (pending == pendingBuf.length) {
          grow(pending);
      }
      pendingBuf[pending++] = (byte) b;
  }

  private void grow(int used) {
      byte[] larger = new byte[pendingBuf.length * 2];
      System.arraycopy(pendingBuf, 0, larger, 0, used);
      pendingBuf = larger;
  }
}
