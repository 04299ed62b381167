// Stand-in for PGX, which is not served: the core of the stand-in PGX server. It runs in the same
// JVM, but the data path is real: Spark tasks connect to its listeners over TCP on the loopback
// address and stream tuples as PgxConnection writes and reads them.
package oracle.pgx.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.pgx.api.DataListener;
import oracle.pgx.api.GraphEdgeTableTuple;
import oracle.pgx.api.GraphTableScheme;
import oracle.pgx.api.GraphTableTuple;
import oracle.pgx.api.GraphVertexTableTuple;
import oracle.pgx.api.PgxFuture;
import oracle.pgx.api.PgxGraph;
import oracle.pgx.api.ServerInstance;
import oracle.pgx.common.Pair;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.config.TwoTablesSparkGraphConfig;
import oracle.pgx.spark.table.GraphTableEot;

public class RemoteCoreImpl {

  private final ServerInstance instance;
  private final Context context = new Context();
  private final Map<TwoTablesSparkGraphConfig, Transfer> transfers = new ConcurrentHashMap<>();

  public RemoteCoreImpl(ServerInstance instance) {
    this.instance = instance;
  }

  public Context getContext() {
    return context;
  }

  /**
   * Opens a listener for each table that the config does not skip; each accepts as many
   * connections as the config has Spark workers for its table.
   *
   * @param sessionId the session that asks
   * @param config the config of the load or store; the later commands name it again
   * @param load true to receive a graph, false to send one
   * @return the vertex listeners and the edge listeners
   */
  public PgxFuture<Pair<List<DataListener>, List<DataListener>>> createListeners(String sessionId,
      TwoTablesSparkGraphConfig config, boolean load) {
    PgxFuture<Pair<List<DataListener>, List<DataListener>>> listeners = new PgxFuture<>();
    Transfer transfer = new Transfer(config, load);
    transfers.put(config, transfer);
    try {
      listeners.complete(new Pair<>(
          transfer.listen(GraphTableScheme.Type.VERTEX_TABLE, config.isSkipNodes(), config.getNumSparkNodeWorkers()),
          transfer.listen(GraphTableScheme.Type.EDGE_TABLE, config.isSkipEdges(), config.getNumSparkEdgeWorkers())));
    } catch (IOException e) {
      listeners.completeExceptionally(e);
    }
    return listeners;
  }

  /**
   * @param config the config of a load that {@link #createListeners} started
   * @param name the name of the graph
   * @return the graph, once every connection of the load has ended
   */
  public PgxFuture<PgxGraph> readGraph(TwoTablesSparkGraphConfig config, String name) {
    Transfer transfer = transfers.remove(config);
    return transfer.done.thenApply(ignored -> {
      PgxGraph graph = new PgxGraph(name, transfer.schemes, transfer.tuples);
      instance.getGraphs().put(name, graph);
      return graph;
    });
  }

  /**
   * Names the graph that the listeners of a store send; a name that the server does not hold, or
   * a property that the graph lacks, fails the store and closes the connections.
   *
   * @param sessionId the session that asks
   * @param graphName the name of the graph
   * @param config the config of a store that {@link #createListeners} started
   * @param overwrite whether an existing target may be overwritten (Spark has none)
   * @return the graph that is sent
   */
  public PgxFuture<PgxGraph> storeGraphWithProperties(String sessionId, String graphName,
      TwoTablesSparkGraphConfig config, boolean overwrite) {
    Transfer transfer = transfers.remove(config);
    PgxGraph graph = instance.getGraphs().get(graphName);
    String missingProperty = graph == null ? null : findMissingProperty(graph, config);
    if (graph == null) {
      transfer.graph.completeExceptionally(
          new IllegalArgumentException(ErrorMessages.getMessage("GRAPH_NOT_FOUND", graphName)));
    } else if (missingProperty != null) {
      transfer.graph.completeExceptionally(
          new IllegalArgumentException(ErrorMessages.getMessage("PROPERTY_NOT_FOUND", missingProperty)));
    } else {
      transfer.graph.complete(graph);
    }
    return transfer.graph;
  }

  /**
   * @param graph the graph of a store
   * @param config the config of the store
   * @return the first property that the config names for a table that it does not skip and that
   *     the graph's table lacks, or null if the graph has them all
   */
  private static String findMissingProperty(PgxGraph graph, TwoTablesSparkGraphConfig config) {
    for (GraphTableScheme.Type type : GraphTableScheme.Type.values()) {
      if (type == GraphTableScheme.Type.VERTEX_TABLE ? config.isSkipNodes() : config.isSkipEdges()) {
        continue;
      }
      List<String> loadedNames = propertyNames(graph.getScheme(type));
      for (GraphPropertyConfig property : new GraphTableScheme(type, config).getPropertySchemes()) {
        if (!loadedNames.contains(property.getName())) {
          return property.getName();
        }
      }
    }
    return null;
  }

  /**
   * @param scheme the scheme that a table was loaded with; null for a table that had no
   *     connection, and so no tuples
   * @return the names of its properties, in its order
   */
  private static List<String> propertyNames(GraphTableScheme scheme) {
    List<String> names = new ArrayList<>();
    if (scheme != null) {
      scheme.getPropertySchemes().forEach(property -> names.add(property.getName()));
    }
    return names;
  }

  /**
   * The context of the core: its threads.
   */
  public static class Context {

    private final ExecutorService executorService = Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "pgx-stand-in");
      thread.setDaemon(true);
      return thread;
    });

    public ExecutorService getExecutorService() {
      return executorService;
    }
  }

  /**
   * One load or store: its listeners, and the tuples that they receive or send.
   */
  private final class Transfer {

    private final TwoTablesSparkGraphConfig config;
    private final boolean load;
    private final AtomicInteger openConnections = new AtomicInteger();
    private final PgxFuture<Void> done = new PgxFuture<>();
    private final PgxFuture<PgxGraph> graph = new PgxFuture<>();
    private final Map<GraphTableScheme.Type, GraphTableScheme> schemes = new ConcurrentHashMap<>();
    private final Map<GraphTableScheme.Type, List<GraphTableTuple>> tuples =
        new EnumMap<>(GraphTableScheme.Type.class);

    private Transfer(TwoTablesSparkGraphConfig config, boolean load) {
      this.config = config;
      this.load = load;
      for (GraphTableScheme.Type type : GraphTableScheme.Type.values()) {
        tuples.put(type, Collections.synchronizedList(new ArrayList<>()));
      }
      if (!config.isSkipNodes()) {
        openConnections.addAndGet(config.getNumSparkNodeWorkers());
      }
      if (!config.isSkipEdges()) {
        openConnections.addAndGet(config.getNumSparkEdgeWorkers());
      }
      if (openConnections.get() == 0) {
        done.complete(null);
      }
    }

    private List<DataListener> listen(GraphTableScheme.Type type, boolean skip, int numConnections)
        throws IOException {
      List<DataListener> listeners = new ArrayList<>();
      if (skip) {
        return listeners;
      }
      ServerSocket serverSocket = new ServerSocket(0, numConnections, InetAddress.getLoopbackAddress());
      context.getExecutorService().execute(() -> {
        try (ServerSocket closing = serverSocket) {
          for (int i = 0; i < numConnections; i++) {
            Socket socket = closing.accept();
            int connection = i;
            context.getExecutorService().execute(() -> serve(type, socket, connection, numConnections));
          }
        } catch (IOException e) {
          done.completeExceptionally(e);
        }
      });
      listeners.add(new DataListener(serverSocket.getInetAddress(), serverSocket.getLocalPort()));
      return listeners;
    }

    private void serve(GraphTableScheme.Type type, Socket socket, int connection, int numConnections) {
      try (Socket closing = socket; ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
        out.flush();
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        if (load) {
          receive(type, in, out);
        } else {
          send(type, out, connection, numConnections);
        }
      } catch (Exception e) {
        done.completeExceptionally(e);
      }
    }

    private void receive(GraphTableScheme.Type type, ObjectInputStream in, ObjectOutputStream out)
        throws IOException {
      in.readInt(); // scheme size
      schemes.put(type, GraphTableScheme.fromJson(in.readUTF()));
      long header;
      while ((header = in.readLong()) == GraphTableTuple.serialVersionUID) {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        tuples.get(type).add(GraphTableTuple.createTuple(ByteBuffer.wrap(bytes)));
      }
      if (header != GraphTableEot.serialVersionUID) {
        throw new IOException("unexpected header: " + header);
      }
      int eotId = in.readInt();
      out.writeLong(GraphTableEot.serialVersionUID);
      out.writeInt(eotId);
      out.flush();
      if (openConnections.decrementAndGet() == 0) {
        done.complete(null);
      }
    }

    private void send(GraphTableScheme.Type type, ObjectOutputStream out, int connection, int numConnections)
        throws IOException {
      PgxGraph source = graph.join();
      GraphTableScheme scheme = new GraphTableScheme(type, config);
      String schemeString = scheme.toString();
      out.writeInt(schemeString.length());
      out.writeUTF(schemeString);
      List<GraphTableTuple> rows = source.getTuples(type);
      GraphTableScheme loaded = source.getScheme(type);
      List<String> loadedNames = propertyNames(loaded);
      ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
      for (int position = connection; position < rows.size(); position += numConnections) {
        GraphTableTuple tuple = select(rows.get(position), position, loaded, loadedNames, scheme);
        for (;;) {
          try {
            buffer.clear();
            tuple.toByteArray(buffer);
            break;
          } catch (BufferOverflowException e) {
            buffer = ByteBuffer.allocate(buffer.capacity() * 2);
          }
        }
        out.writeLong(GraphTableTuple.serialVersionUID);
        out.writeInt(buffer.position());
        out.write(buffer.array(), 0, buffer.position());
      }
      out.writeLong(GraphTableEot.serialVersionUID);
      out.writeInt(connection);
      out.flush();
    }
  }

  /**
   * Makes the tuple that a store sends for a loaded one: its ids, and the label, edge key and
   * properties that the store's scheme names, the properties picked by name
   * ({@link #storeGraphWithProperties} has checked that the loaded tuple has them).
   *
   * @param row the loaded tuple
   * @param position its position in its table, the key of an edge that was loaded without one
   * @param loaded the scheme that the tuple was loaded with
   * @param loadedNames the names of its properties, in its order
   * @param wanted the scheme of the store
   * @return the tuple to send
   */
  private static GraphTableTuple select(GraphTableTuple row, int position, GraphTableScheme loaded,
      List<String> loadedNames, GraphTableScheme wanted) {
    GraphTableTuple tuple;
    if (wanted.getTableType() == GraphTableScheme.Type.VERTEX_TABLE) {
      GraphVertexTableTuple vertex = new GraphVertexTableTuple();
      vertex.setId(row.getId());
      tuple = vertex;
    } else {
      GraphEdgeTableTuple edge = new GraphEdgeTableTuple();
      edge.setId(row.getSrcId(), row.getDstId());
      if (wanted.getLoadKey()) {
        edge.setKey(loaded.getLoadKey() ? row.getKey() : position);
      }
      tuple = edge;
    }
    if (wanted.getHasLabel()) {
      tuple.setLabel(row.getLabel());
    }
    for (GraphPropertyConfig property : wanted.getPropertySchemes()) {
      tuple.addProperty(row.getProperties().get(loadedNames.indexOf(property.getName())));
    }
    return tuple;
  }
}
