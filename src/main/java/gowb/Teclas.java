/*
 * Answers whether a controller button name, or a single GLFW code, is currently pressed on the
 * keyboard or mouse. The constructor fills mapa from PADRAO, then replaces the entry of each
 * button named in GOWB_TECLAS, turning key names into codes through the static NOMES table. seg
 * checks whether any of a button's codes is down, and fixa checks one code. Both return false when
 * GOWB_TECLADO is "0". If a test file is set, the pressed codes come from that file, re-read at
 * most every 50 ms, instead of from GLFW.
 */
package gowb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.glfw.GLFW;

/**
 * Mapa do teclado: que teclas disparam cada botão do controle
 * (up down left right a b x y lb rb back start). O padrão está em PADRAO.
 * O mapa pode ser trocado por variável de ambiente —
 *   GOWB_TECLAS="a=z space;b=escape"   (botao=tecla(s), separadas por
 *   espaço; nomes das teclas em NOMES, incluindo mouse1..mouse5)
 * Qualquer uma das teclas de um botão basta. GOWB_TECLADO=0 desliga o
 * teclado.
 *
 * GOWB_TESTE_TECLAS_ARQ=arquivo lê as teclas apertadas desse arquivo
 * (nomes separados por espaço) em vez do GLFW.
 */
final class Teclas {
    /**
     * Each row is a button name and its space-separated key names. "rb" is empty, so it has no key
     * by default, and only the names in this table are accepted by GOWB_TECLAS.
     */
    static final String[][] PADRAO = {
        {"up", "up"},
        {"down", "down"},
        {"left", "left"},
        {"right", "right"},
        {"a", "z space"},
        {"b", "escape backspace"},
        {"x", "x"},
        {"y", "a"},
        {"lb", "c"},
        {"rb", ""},
        {"back", "s"},
        {"start", "enter"},
    };

    /**
     * The 1<<16 bit (65536) marks mouse buttons, with the GLFW mouse button index in the low byte;
     * GLFW key codes all stay below this bit.
     */
    private static final int MOUSE = 1 << 16;
    private static final Map<String, Integer> NOMES = new HashMap<>();
    static {
        // These loops rely on GLFW numbering A..Z, 0..9, F1..F12 and KP_0..KP_9 consecutively.
        for (char c = 'a'; c <= 'z'; c++)
            NOMES.put(String.valueOf(c), GLFW.GLFW_KEY_A + (c - 'a'));
        for (char c = '0'; c <= '9'; c++)
            NOMES.put(String.valueOf(c), GLFW.GLFW_KEY_0 + (c - '0'));
        for (int i = 1; i <= 12; i++)
            NOMES.put("f" + i, GLFW.GLFW_KEY_F1 + (i - 1));
        for (int i = 0; i <= 9; i++)
            NOMES.put("num" + i, GLFW.GLFW_KEY_KP_0 + i);
        Object[][] outras = {
            {"escape", GLFW.GLFW_KEY_ESCAPE}, {"esc", GLFW.GLFW_KEY_ESCAPE},
            {"enter", GLFW.GLFW_KEY_ENTER},
            {"space", GLFW.GLFW_KEY_SPACE},
            {"tab", GLFW.GLFW_KEY_TAB},
            {"backspace", GLFW.GLFW_KEY_BACKSPACE},
            {"capslock", GLFW.GLFW_KEY_CAPS_LOCK},
            {"lshift", GLFW.GLFW_KEY_LEFT_SHIFT},
            {"rshift", GLFW.GLFW_KEY_RIGHT_SHIFT},
            {"lctrl", GLFW.GLFW_KEY_LEFT_CONTROL},
            {"rctrl", GLFW.GLFW_KEY_RIGHT_CONTROL},
            {"lalt", GLFW.GLFW_KEY_LEFT_ALT},
            {"ralt", GLFW.GLFW_KEY_RIGHT_ALT},
            {"minus", GLFW.GLFW_KEY_MINUS},
            {"equals", GLFW.GLFW_KEY_EQUAL},
            {"lbracket", GLFW.GLFW_KEY_LEFT_BRACKET},
            {"rbracket", GLFW.GLFW_KEY_RIGHT_BRACKET},
            {"semicolon", GLFW.GLFW_KEY_SEMICOLON},
            {"apostrophe", GLFW.GLFW_KEY_APOSTROPHE},
            {"grave", GLFW.GLFW_KEY_GRAVE_ACCENT},
            {"backslash", GLFW.GLFW_KEY_BACKSLASH},
            {"comma", GLFW.GLFW_KEY_COMMA},
            {"period", GLFW.GLFW_KEY_PERIOD},
            {"slash", GLFW.GLFW_KEY_SLASH},
            {"iso", GLFW.GLFW_KEY_WORLD_2}, {"abnt", GLFW.GLFW_KEY_WORLD_1},
            {"up", GLFW.GLFW_KEY_UP}, {"down", GLFW.GLFW_KEY_DOWN},
            {"left", GLFW.GLFW_KEY_LEFT}, {"right", GLFW.GLFW_KEY_RIGHT},
            {"home", GLFW.GLFW_KEY_HOME}, {"end", GLFW.GLFW_KEY_END},
            {"pageup", GLFW.GLFW_KEY_PAGE_UP},
            {"pagedown", GLFW.GLFW_KEY_PAGE_DOWN},
            {"insert", GLFW.GLFW_KEY_INSERT},
            {"delete", GLFW.GLFW_KEY_DELETE},
            {"nummul", GLFW.GLFW_KEY_KP_MULTIPLY},
            {"numdiv", GLFW.GLFW_KEY_KP_DIVIDE},
            {"numadd", GLFW.GLFW_KEY_KP_ADD},
            {"numsub", GLFW.GLFW_KEY_KP_SUBTRACT},
            {"numdec", GLFW.GLFW_KEY_KP_DECIMAL},
            {"numenter", GLFW.GLFW_KEY_KP_ENTER},
            {"mouse1", MOUSE}, {"mouse2", MOUSE + 1},
            {"mouse3", MOUSE + 2}, {"mouse4", MOUSE + 3},
            {"mouse5", MOUSE + 4},
        };
        for (Object[] o : outras) NOMES.put((String) o[0], (Integer) o[1]);
    }

    private final long window;
    private final boolean ligado;
    /**
     * Maps a button name to its codes. An array may be empty, in which case seg is false for that
     * button.
     */
    private final Map<String, int[]> mapa = new HashMap<>();
    private final Path teste;
    /**
     * Holds the codes listed in the test file at its last read; testeLido is the System.nanoTime()
     * value of that read.
     */
    private final Set<Integer> testeSeg = new HashSet<>();
    private long testeLido;

    Teclas(long window) {
        this.window = window;
        String p = System.getenv("GOWB_TECLADO");
        // The keyboard stays on when the variable is unset or has any value other than "0" after
        // trimming.
        ligado = p == null || !p.trim().equals("0");
        // Defaults are loaded first, so an override replaces a button's whole key list instead of
        // adding to it.
        for (String[] l : PADRAO) mapa.put(l[0], codigos(l[0], l[1]));
        int trocadas = 0;
        String env = System.getenv("GOWB_TECLAS");
        // Example: "a=z space;b=escape" maps a to Z and SPACE, and b to ESCAPE. Parts with no '='
        // or an empty name are skipped. "a=" leaves a with no keys. A button named twice is
        // counted twice in trocadas, and the last value wins.
        if (env != null) for (String parte : env.split(";")) {
            int igual = parte.indexOf('=');
            if (igual <= 0) continue;
            String botao = parte.substring(0, igual).trim().toLowerCase();
            if (!mapa.containsKey(botao)) {
                System.out.println("[teclado] GOWB_TECLAS: nenhum botão se chama \"" + botao + "\"");
                continue;
            }
            mapa.put(botao, codigos(botao, parte.substring(igual + 1)));
            trocadas++;
        }
        String f = System.getenv("GOWB_TESTE_TECLAS_ARQ");
        // A blank path is treated like an unset variable, so test mode stays off.
        teste = (f == null || f.isBlank()) ? null : Paths.get(f);
        System.out.println("[teclado] " + (ligado ? "mapa "
            + (trocadas > 0 ? "do launcher (" + trocadas + " botões)" : "padrão")
            : "desligado (GOWB_TECLADO=0)"));
    }

    /**
     * Names are lowercased and split on whitespace. The empty token that a leading space or an
     * empty string produces is skipped, and unknown names are logged and dropped. Order and
     * duplicates are kept.
     */
    private static int[] codigos(String botao, String tokens) {
        List<Integer> ach = new ArrayList<>();
        for (String tk : tokens.trim().toLowerCase().split("\\s+")) {
            if (tk.isEmpty()) continue;
            Integer c = NOMES.get(tk);
            if (c == null) {
                System.out.println("[teclado] nenhuma tecla se chama \"" + tk
                    + "\" (botão " + botao + ")");
                continue;
            }
            ach.add(c);
        }
        int[] r = new int[ach.size()];
        for (int i = 0; i < r.length; i++) r[i] = ach.get(i);
        return r;
    }

    boolean ligado() { return ligado; }
    boolean teste() { return teste != null; }

    private void leTeste() {
        long agora = System.nanoTime();
        // Within 50 ms (50_000_000 ns) of the last read, the cached set is used, so the file is
        // not read once per query.
        if (agora - testeLido < 50_000_000L) return;
        testeLido = agora;
        try {
            // Each read replaces the whole set and silently ignores unknown names. A read error,
            // such as a missing file, counts as no keys pressed.
            String atual = Files.readString(teste).trim().toLowerCase();
            testeSeg.clear();
            for (String tk : atual.split("\\s+")) {
                Integer c = NOMES.get(tk);
                if (c != null) testeSeg.add(c);
            }
        } catch (IOException ignor) {
            testeSeg.clear();
        }
    }

    /**
     * In test mode the file replaces GLFW for both keys and mouse. Otherwise a mouse code is
     * masked to its button, so mouse2 (65537) reads button 1.
     */
    private boolean apertada(int codigo) {
        if (teste != null) {
            leTeste();
            return testeSeg.contains(codigo);
        }
        return (codigo & MOUSE) != 0
            ? GLFW.glfwGetMouseButton(window, codigo & 0xff) == GLFW.GLFW_PRESS
            : GLFW.glfwGetKey(window, codigo) == GLFW.GLFW_PRESS;
    }

    /** botão: "up down left right a b x y lb rb back start" */
    boolean seg(String botao) {
        // This is false for an unknown button name; otherwise any one of the mapped keys being
        // pressed is enough.
        if (!ligado) return false;
        int[] cs = mapa.get(botao);
        if (cs == null) return false;
        for (int c : cs) if (apertada(c)) return true;
        return false;
    }

    /** tecla fixa (código GLFW); só vale com o teclado ligado */
    boolean fixa(int codigo) { return ligado && apertada(codigo); }
}
