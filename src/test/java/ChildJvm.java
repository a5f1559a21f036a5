/*
 * Starts the named main class in a new JVM, using the current JVM's java binary and class path,
 * with stderr merged into stdout. It reads all output to the end of the stream, then waits for the
 * exit status.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/**
 * Runs a main class of the project in a child JVM, from the project root, the way its users run
 * it, and keeps what it printed and its exit status.
 */
public class ChildJvm
{
    public final String out;
    public final int status;

    private ChildJvm(String out, int status)
    {
        this.out = out;
        this.status = status;
    }

    public static ChildJvm run(String mainClass, String... args) throws Exception
    {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = mainClass;
        System.arraycopy(args, 0, cmd, 4, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // The output is drained before waitFor so the child cannot stall on a full pipe; read on a
        // 4096-byte buffer blocks until it has bytes and gives -1 only at the end.
        for (int n; (n = in.read(chunk)) > 0; )
            buf.write(chunk, 0, n);
        return new ChildJvm(buf.toString("UTF-8"), p.waitFor());
    }
}
