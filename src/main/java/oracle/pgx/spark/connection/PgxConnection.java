/*
 * Moves graph table data over a TCP socket between PGX and Spark executors. Only the port
 * descriptor and buffer size are serialized, so a deserialized connection must call connect()
 * before any read, write or flush. On the wire a tuple is a long header, an int size and that many
 * bytes; a scheme is an int length plus a UTF string; an end-of-table marker is its own long
 * header plus an int id. readTuple retries on socket timeouts with doubling waits, and both tuple
 * paths double the byte buffer on demand up to a cap.
 */
package oracle.pgx.spark.connection;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.exceptions.PgxSparkRuntimeException;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.SparkStreamsConfig;
import oracle.pgx.spark.table.GraphTableEot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PgxConnection implements Serializable, AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(PgxConnection.class);
  /**
   * This is the only connection state needed to reopen the socket after the object has been
   * shipped.
   */
  private DataListener portDescriptor;
  /**
   * The socket and streams are transient, so they are null after deserialization until connect()
   * runs.
   */
  private transient Socket socket;
  private transient InputStream inputStream;
  private transient OutputStream outputStream;
  private transient ObjectOutputStream objectOutputStream;
  private transient ObjectInputStream objectInputStream;
  private transient ByteBuffer byteBuffer;
  /**
   * This value is not transient, so a grown capacity survives serialization and connect()
   * allocates the buffer at that grown size.
   */
  private int byteBufferSize = 64 * 1024; // 64K at the beginning
  /**
   * The cap comes from the config field's default value, not from a configuration read at run
   * time.
   */
  private static final transient int BYTE_BUFFER_MAX_SIZE = (int) SparkStreamsConfig.Field.MAX_ROW_SIZE_IN_BYTES.getDefaultVal();
  /**
   * This is the read timeout in milliseconds; readTuple also uses it as its first back-off sleep.
   */
  private static final transient int SOCK_TIME_OUT = 30000; // 30 seconds

  public PgxConnection(DataListener portDescriptor) {
    this.portDescriptor = portDescriptor;
  }

  public void connect() throws IOException {
    // allocated here, as the buffer is not serialized with the connection
    this.byteBuffer = ByteBuffer.allocate(byteBufferSize);
    this.socket = new Socket(portDescriptor.getAddress(), portDescriptor.getPort());
    setSoTimeout(SOCK_TIME_OUT);
    this.inputStream = socket.getInputStream();
    this.outputStream = socket.getOutputStream();
    //Note: Order of stream creation is important. Otherwise, it will block on the executor side
    this.objectOutputStream = new ObjectOutputStream(outputStream);
    // The ObjectInputStream constructor blocks until it reads the peer's stream header, so this
    // side's header is flushed before its own input stream is built.
    objectOutputStream.flush();
    this.objectInputStream = new ObjectInputStream(inputStream);
  }

  /**
   * Close errors are logged rather than thrown, so this can run on cleanup paths.
   */
  public void quietlyClose() {
    try {
      this.close();
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  @Override
  public void close() throws IOException {
    // The object streams are closed before the raw streams they wrap, and the socket is closed
    // last.
    AutoCloseableHelper.closeAll(IOException.class, objectInputStream, objectOutputStream, inputStream, outputStream, socket);
  }

  /**
   * This function will read a Java object from the socket.
   * @return a serializable object from the socket
   */
  @Deprecated
  public Serializable readObject() throws IOException, ClassNotFoundException {
    return (Serializable) objectInputStream.readObject();
  }

  /**
   * This function will write a Java object to the socket.
   */
  @Deprecated
  public void writeObject(Serializable obj) throws IOException {
    objectOutputStream.writeObject(obj);
  }

  /**
   * This function will read a tuple from the socket
   * @return a {@link GraphTableTuple}
   */
  public GraphTableTuple readTuple() throws IOException {
    // One retry counter and one delay serve both the header loop and the body loop, so the five
    // retries are shared by the whole tuple read. At 30000 ms the sleeps are 30, 60, 120, 240 and
    // 480 seconds, and the sixth timeout sleeps 960 seconds and then throws EOFException.
    int numRetry = 1;
    int waitMilliSec = socket.getSoTimeout();
    // read header until GraphTableTuple.serialVersionUID
    for (;;) {
      try {
        long serialVersion = objectInputStream.readLong();
        // An end-of-table header is reported as EOFException instead of a tuple.
        if (serialVersion == GraphTableEot.serialVersionUID) {
          throw new EOFException();
        } else if (serialVersion != GraphTableTuple.serialVersionUID) {
          throw new IOException("unexpected tuple header: " + serialVersion);
        }
        // found the header
        break;
      } catch (SocketTimeoutException e) {
        // An interrupt during the back-off sleep is swallowed and the retry still counts.
        try {
          Thread.sleep(waitMilliSec);
        } catch (InterruptedException ie) {
          // ignore
        }
        if (numRetry > 5) {
          // give up after 5 times of retry
          throw new EOFException();
        }
        numRetry += 1;
        waitMilliSec *= 2;
      }
    }
    // read the body
    int size = objectInputStream.readInt();
    // The buffer grows before the read. For example, a size of 200000 with 65536 bytes takes it to
    // 131072 and then 262144.
    while (size > byteBufferSize) {
      if (byteBufferSize > BYTE_BUFFER_MAX_SIZE)
        throw new PgxSparkRuntimeException(ErrorMessages.getMessage("SPARK_LOADER_TOO_BIG_TUPLE_SIZE", BYTE_BUFFER_MAX_SIZE));
      doubleByteBuffer();
    }
    // Bytes go straight into the backing array, so the buffer's position stays at zero for
    // createTuple.
    byteBuffer.clear();
    // Must read "size" bytes
    int nRead = 0;
    // A single read may return fewer bytes than requested, so this loops until size bytes have
    // arrived.
    while (nRead < size) {
      try {
        int n;
        if (size < 0 || size > byteBufferSize) {
          throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_BUFFER_SIZE", byteBufferSize, size));
        }
        // A return of -1 means the peer closed the stream partway through the body.
        if ((n = objectInputStream.read(byteBuffer.array(), nRead, size - nRead)) < 0) {
          throw new EOFException();
        }
        nRead += n;
      } catch (SocketTimeoutException e) {
        try {
          Thread.sleep(waitMilliSec);
        } catch (InterruptedException ie) {
          // ignore
        }
        if (numRetry > 5) {
          // give up after 5 times of retry
          throw new EOFException();
        }
        numRetry += 1;
        waitMilliSec *= 2;
      }
    }
    return GraphTableTuple.createTuple(byteBuffer);
  }

  public void writeTuple(GraphTableTuple tuple) throws IOException {
    // tuple header
    objectOutputStream.writeLong(GraphTableTuple.serialVersionUID);
    // The header is written once. The size and body are written only after toByteArray succeeds,
    // so a buffer overflow sends no partial body and serialization is retried into a doubled,
    // cleared buffer.
    for (;;) {
      try {
        byteBuffer.clear();
        int size = tuple.toByteArray(byteBuffer);
        objectOutputStream.writeInt(size);
        objectOutputStream.write(byteBuffer.array(), 0,  size);
        break;
      } catch (BufferOverflowException e) {
        doubleByteBuffer();
        // The cap is checked after doubling, so a tuple fails once the buffer would have to grow
        // past BYTE_BUFFER_MAX_SIZE.
        if (byteBufferSize > BYTE_BUFFER_MAX_SIZE)
          throw new PgxSparkRuntimeException(ErrorMessages.getMessage("SPARK_LOADER_TOO_BIG_TUPLE_SIZE", BYTE_BUFFER_MAX_SIZE), e);
      }
    }
  }

  public GraphTableScheme readScheme() throws IOException {
    // The length is read and discarded because readUTF carries its own length prefix.
    objectInputStream.readInt(); // scheme size
    String schemeString = objectInputStream.readUTF();
    return GraphTableScheme.fromJson(schemeString);
  }

  public void writeScheme(GraphTableScheme scheme) throws IOException {
    String schemeString = scheme.toString();

    // This counts chars, not encoded bytes. writeUTF throws UTFDataFormatException if the encoded
    // string exceeds 65535 bytes.
    objectOutputStream.writeInt(schemeString.length());
    objectOutputStream.writeUTF(schemeString);
  }

  public GraphTableEot readEot() throws IOException {
    // Unlike readTuple, this expects the end marker immediately and has no timeout retry.
    long serialVersion = objectInputStream.readLong();
    if (serialVersion != GraphTableEot.serialVersionUID) {
      throw new PgxSparkRuntimeException("Unexpected EOT object has been received");
    }
    return new GraphTableEot(objectInputStream.readInt());
  }

  public void writeEot(GraphTableEot eot) throws IOException {
    objectOutputStream.writeLong(GraphTableEot.serialVersionUID);
    objectOutputStream.writeInt(eot.id);
  }

  public void flush() throws IOException {
    objectOutputStream.flush();
    outputStream.flush();
  }

  /**
   * Keep-alive is also turned on each time the timeout is set; the socket must already exist.
   */
  public void setSoTimeout(int timeout) throws SocketException {
    socket.setSoTimeout(timeout);
    socket.setKeepAlive(true);
  }

  private void doubleByteBuffer() {
    byteBufferSize = byteBufferSize * 2;
    // The old contents are not copied, so the buffer is only grown before it is filled.
    byteBuffer = ByteBuffer.allocate(byteBufferSize);
  }
}
