// Stand-in for the engines the agent launches (RunTests, TestEngine, Probe): it talks the agent's socket protocol only.
package standin;

import com.zaldarex.comms.api.Message;
import com.zaldarex.comms.catalog.CloseWorkspace;
import com.zaldarex.comms.catalog.EngineDetails;
import com.zaldarex.comms.catalog.EngineMemoryUsage;
import com.zaldarex.comms.catalog.EngineRunResource;
import com.zaldarex.comms.catalog.EngineRunResourceResponse;
import com.zaldarex.comms.catalog.EngineStopExecutionResponse;
import com.zaldarex.comms.catalog.EngineStopExecutions;
import com.zaldarex.comms.catalog.ProjectEvent;
import com.zaldarex.comms.catalog.ResponseCode;
import com.zaldarex.comms.catalog.beans.EngineResponseCode;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Prints the command line it is given (up to --launcher.appendVmargs / -vmargs). With
 * -controlledBy tcp://HOST:PORT/?[type=server&]spawnId=ID it connects, sends EngineDetails,
 * EngineMemoryUsage and a ProjectEvent (PROJECT_FAILED when -project names no file), answers
 * EngineRunResource and EngineStopExecutions with OK, and exits 0 on CloseWorkspace. Without
 * -controlledBy it waits until killed.
 */
public class EngineStandIn {

    public static void main(String[] args) throws Exception {
        List<String> cmd = new ArrayList<>();
        for (String arg : args) {
            if (arg.equals("--launcher.appendVmargs") || arg.equals("-vmargs")) {
                break;
            }
            cmd.add(arg);
        }
        System.out.println("Engine stand-in started with: " + String.join(" ", cmd));
        String controlledBy = option(cmd, "-controlledBy");
        if (controlledBy == null) {
            Thread.sleep(Long.MAX_VALUE);
        }
        URI uri = URI.create(controlledBy);
        String spawnId = uri.getQuery().replaceAll(".*spawnId=([^&]*).*", "$1");
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeUTF(spawnId);
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            String data = option(cmd, "-data");
            send(out, new EngineDetails(String.valueOf(ProcessHandle.current().pid()), new File(data != null ? data : ".").getAbsolutePath()));
            Runtime rt = Runtime.getRuntime();
            send(out, new EngineMemoryUsage(rt.maxMemory(), rt.totalMemory() - rt.freeMemory()));
            String project = option(cmd, "-project");
            // PROJECT_FAILED comes only from a missing file; the project is never opened or read.
            boolean failed = project != null && !new File(project).isFile();
            send(out, new ProjectEvent(failed ? ProjectEvent.EventType.PROJECT_FAILED : ProjectEvent.EventType.PROJECT_OPENED));
            while (true) {
                Object message = in.readObject();
                System.out.println("Received " + message.getClass().getSimpleName());
                if (message instanceof EngineRunResource run) {
                    // Each run request is answered OK at once and nothing is run, where a real
                    // engine would run the resource.
                    send(out, new EngineRunResourceResponse(run.getExecutionId(), EngineResponseCode.OK, null));
                } else if (message instanceof EngineStopExecutions stop) {
                    for (String id : stop.getExecutionIds()) {
                        send(out, new EngineStopExecutionResponse(id, ResponseCode.OK, null));
                    }
                } else if (message instanceof CloseWorkspace) {
                    System.out.println("Workspace closed");
                    return;
                }
            }
        }
    }

    private static String option(List<String> cmd, String name) {
        int i = cmd.indexOf(name);
        return i >= 0 && i + 1 < cmd.size() ? cmd.get(i + 1) : null;
    }

    private static void send(ObjectOutputStream out, Message message) throws Exception {
        out.writeObject(message);
        out.flush();
    }
}
