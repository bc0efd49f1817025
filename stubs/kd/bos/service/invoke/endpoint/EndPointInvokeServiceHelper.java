package kd.bos.service.invoke.endpoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * Host stand-in: RPC. It runs the named public static method with the caller's RequestContext:
 * in this JVM when the address is this instance's own, else over a TCP connection to the listener
 * of the instance at that address. The callee's exception is thrown to the caller.
 */
public class EndPointInvokeServiceHelper {

    public static Object invoke(String ip, int port, String className, String methodName, Object[] args) {
        ServiceInfo self = ServiceInfoFactory.get().getCurrentServiceInfo();
        if (self.getIp().equals(ip) && self.getRpcPort() == port) {
            return invokeLocal(className, methodName, args);
        }
        Object[] reply;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), 1000);
            socket.setSoTimeout(60000);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(new Object[]{RequestContext.get(), className, methodName, args});
            out.flush();
            reply = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("rpc to " + ip + ":" + port + " failed", e);
        }
        if (!(Boolean) reply[0]) {
            throw asRuntimeException((Throwable) reply[1]);
        }
        return reply[1];
    }

    /**
     * Listens on this instance's RPC port, as the host does at start.
     */
    public static void startListener() throws IOException {
        ServiceInfo self = ServiceInfoFactory.get().getCurrentServiceInfo();
        ServerSocket serverSocket = new ServerSocket(self.getRpcPort(), 50, InetAddress.getByName(self.getIp()));
        ExecutorService handlerPool = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "rpc-handler");
            thread.setDaemon(true);
            return thread;
        });
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    handlerPool.execute(() -> handle(socket));
                } catch (IOException ignored) {
                    // the next connection is accepted as usual
                }
            }
        }, "rpc-listener");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static void handle(Socket socket) {
        try (socket) {
            Object[] request = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
            RequestContext.copyAndSet((RequestContext) request[0]);
            Object[] reply;
            try {
                reply = new Object[]{true, invokeLocal((String) request[1], (String) request[2], (Object[]) request[3])};
            } catch (RuntimeException | Error e) {
                reply = new Object[]{false, e};
            }
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(reply);
            out.flush();
        } catch (IOException | ClassNotFoundException ignored) {
            // a registry probe connects and closes without a request
        }
    }

    private static Object invokeLocal(String className, String methodName, Object[] args) {
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == args.length) {
                    return method.invoke(null, args);
                }
            }
            throw new IllegalArgumentException("no method " + className + "#" + methodName);
        } catch (InvocationTargetException e) {
            throw asRuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RuntimeException asRuntimeException(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
    }
}
