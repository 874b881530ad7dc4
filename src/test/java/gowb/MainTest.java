/*
 * Runs gowb.Main in a child JVM on the test's classpath and checks the lines it prints. Keys are
 * fed through a file whose path goes in GOWB_TESTE_TECLAS_ARQ. A daemon thread copies every output
 * line into a queue, and espera consumes that queue in order, so each check must follow the
 * earlier ones and any skipped lines are gone. aperta overwrites the file with the names of the
 * keys now held, so an empty string releases them all.
 */
package gowb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Roda o gowb.Main num processo à parte e aperta teclas pelo GOWB_TESTE_TECLAS_ARQ. */
class MainTest {
    /**
     * A fresh directory for each test, so no test sees another test's key file.
     */
    @TempDir Path dir;
    private Process proc;
    private final BlockingQueue<String> linhas = new LinkedBlockingQueue<>();

    private void inicia(String var, String valor) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"), "gowb.Main");
        // stderr is merged into stdout, so messages from both streams reach the one queue.
        pb.redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        // Drops inherited GOWB_ variables, so a GOWB_TECLAS set in the developer's shell cannot
        // change the map under test.
        env.keySet().removeIf(k -> k.startsWith("GOWB_"));
        env.put("GOWB_TESTE_TECLAS_ARQ", dir.resolve("teclas").toString());
        // A null var leaves the child with the default settings.
        if (var != null) env.put(var, valor);
        proc = pb.start();
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) linhas.add(l);
            } catch (Exception ignor) { }
        });
        // Daemon, so a reader blocked in readLine cannot keep the test JVM alive; readLine ends
        // once the process is destroyed.
        t.setDaemon(true);
        t.start();
    }

    @AfterEach
    void fim() {
        // Main only exits when its window is closed, which these tests never do.
        if (proc != null) proc.destroyForcibly();
    }

    private void aperta(String teclas) throws Exception {
        Files.writeString(dir.resolve("teclas"), teclas);
    }

    /** consome as linhas até uma que contenha o texto e a devolve */
    private String espera(String texto) throws Exception {
        // One 15-second deadline for the whole search. Once it has passed, poll gets a negative
        // wait and returns null at once.
        long fim = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        for (String l; (l = linhas.poll(fim - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; )
            if (l.contains(texto)) return l;
        // fail always throws; the return only satisfies the compiler.
        return fail("não veio: " + texto);
    }

    /** próxima linha do Platform */
    private String platform() throws Exception {
        return espera("[platform]");
    }

    @Test
    void mapaPadraoSegueOEstadoDoJogo() throws Exception {
        inicia(null, null);
        espera("[teclado] mapa padrão");
        aperta("enter");
        espera("[teclado] botões start");
        // Platform hands the release to Hooks before printing, so the release line already shows
        // the new state: 1 becomes 100.
        assertEquals("[platform] -6 apertada (estado 1)", platform());
        aperta("");
        assertEquals("[platform] -6 solta (estado 100)", platform());
        aperta("z");
        assertEquals("[platform] -1 apertada (estado 100)", platform());
        aperta("");
        assertEquals("[platform] -1 solta (estado 100)", platform());
        // In state 100, Enter gives -7 instead of -6, so the code follows the game state.
        aperta("enter");
        assertEquals("[platform] -7 apertada (estado 100)", platform());
        aperta("");
        // Releasing -7 pauses the game (100 to 102), and the next release returns it to 100.
        assertEquals("[platform] -7 solta (estado 102)", platform());
        aperta("enter");
        assertEquals("[platform] -7 apertada (estado 102)", platform());
        aperta("");
        assertEquals("[platform] -7 solta (estado 100)", platform());
    }

    @Test
    void teclasFixas() throws Exception {
        inicia(null, null);
        // Three keys go in one write. They are expected in ascending code order, not in the order
        // they were written.
        aperta("num5 nummul numdiv");
        assertEquals("[platform] 35 apertada (estado 1)", platform());
        assertEquals("[platform] 42 apertada (estado 1)", platform());
        assertEquals("[platform] 53 apertada (estado 1)", platform());
    }

    @Test
    void mapaDoLauncher() throws Exception {
        // Entries are button=key pairs separated by ';'. The unknown button zz and the unknown key
        // nada each print a warning, but the map still loads.
        inicia("GOWB_TECLAS", "a=m;zz=x;y=nada");
        espera("[teclado] GOWB_TECLAS: nenhum botão se chama \"zz\"");
        espera("[teclado] nenhuma tecla se chama \"nada\" (botão y)");
        espera("[teclado] mapa do launcher (2 botões)");
        aperta("m");
        assertEquals("[platform] -6 apertada (estado 1)", platform());
        aperta("");
        assertEquals("[platform] -6 solta (estado 100)", platform());
        /* z saiu do mapa: no mesmo quadro só o num5 vai ao Platform */
        aperta("z num5");
        assertEquals("[platform] 53 apertada (estado 100)", platform());
    }

    @Test
    void tecladoDesligado() throws Exception {
        inicia("GOWB_TECLADO", "0");
        espera("[teclado] desligado (GOWB_TECLADO=0)");
        aperta("enter num5");
        // No line is expected, so the test waits a fixed second and then drains the queue without
        // blocking.
        Thread.sleep(1000);
        String l;
        while ((l = linhas.poll()) != null) assertFalse(l.startsWith("[platform]"), l);
    }
}
