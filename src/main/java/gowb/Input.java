/*
 * Each update() call turns the current gamepad and keyboard state into key presses and releases
 * for Platform. It reads every connected GLFW gamepad and merges them: buttons by OR, triggers by
 * the most pressed, sticks by the largest magnitude. Keyboard buttons from Teclas are added, and
 * Hooks.estado() picks one of two button maps. Fixed keypad keys are added on top. The result is
 * compared with the persistent down array, so Platform only receives changes, with releases sent
 * before presses.
 */
package gowb;

import java.util.Arrays;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWGamepadState;

/**
 * Lê os controles (gamepads do GLFW) e o teclado e traduz tudo para as
 * teclas do celular repassadas ao Platform.
 *
 * Todos os controles conectados são combinados: um botão vale se estiver
 * apertado em qualquer um deles. Em jogo (estado ST_JOGANDO) e fora dele
 * (menus, diálogos) os botões têm mapas diferentes.
 *
 * Diagnóstico: com GOWB_TESTE_TECLAS_ARQ definido, os botões lidos são
 * mostrados no console sempre que mudam.
 */
final class Input {
    /* códigos de tecla repassados ao Platform */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
                     LSK = -6, RSK = -7;
    /**
     * These are positive character codes ('*' is 42, '#' is 35), so idx stores them at their own
     * value, while the negative codes above are stored at their absolute value.
     */
    static final int STAR = '*', POUND = '#';

    /**
     * Compared against Hooks.estado() to choose the in-game map; every other value uses the menu
     * map.
     */
    private static final int ST_JOGANDO = 100;     /* Hooks.estado() */

    private final long window;
    private final Teclas teclas;
    private final GLFWGamepadState gp = GLFWGamepadState.create();

    Input(long window) {
        this.window = window;
        this.teclas = new Teclas(window);
    }

    /** Estados em que o Start vira RSK em vez de LSK. */
    private static boolean pausa(int estado) {
        // Only consulted in the menu map: in these two states Start sends RSK, and in all other
        // menu states it sends LSK.
        return estado == 102 || estado == 105;
    }

    private int gameState() {
        return Hooks.estado();
    }

    /* tecla fixa do teclado (código GLFW) */
    private boolean key(int codigo) {
        return teclas.fixa(codigo);
    }

    /**
     * With no gamepad read this frame, button lookups are false and axes are 0, which stays under
     * every threshold used in update().
     */
    private boolean btn(boolean connected, int indice) {
        return connected && this.buttons[indice];
    }

    private float axis(boolean connected, int indice) {
        return connected ? this.axes[indice] : 0.0F;
    }

    /**
     * Scratch buffers cleared and refilled on each update, sized to GLFW's 15 gamepad buttons and
     * 6 axes.
     */
    private final boolean[] buttons = new boolean[15];
    private final float[] axes = new float[6];
    /**
     * These hold the last printed strings, so the console only shows a line when the device list
     * or the test readout changes.
     */
    private String lastSeen = "";
    private String ultimoTeste = "";

    void update() {
        boolean pad = false;                         /* algum controle */
        /* lê TODOS os controles conectados e os combina */
        Arrays.fill(this.buttons, false);
        Arrays.fill(this.axes, 0.0F);
        // The triggers start at their released value of -1 rather than 0, so the "more pressed
        // wins" merge below compares real readings.
        this.axes[GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER] = -1.0F; /* gatilhos: repouso em -1 */
        this.axes[GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER] = -1.0F;
        StringBuilder presentes = new StringBuilder();
        for (int joy = GLFW.GLFW_JOYSTICK_1; joy <= GLFW.GLFW_JOYSTICK_LAST; joy++) {
            if (!GLFW.glfwJoystickPresent(joy)) continue;
            // The device list includes joysticks without a gamepad mapping and shows their GUID,
            // even though they are not read below.
            presentes.append(joy).append(':')
                .append(GLFW.glfwGetJoystickName(joy))
                .append(GLFW.glfwJoystickIsGamepad(joy)
                    ? " [pad]" : " [sem mapa " + GLFW.glfwGetJoystickGUID(joy) + "]")
                .append("; ");
            // A joystick counts only if GLFW has a gamepad mapping for it and the state read
            // succeeds; otherwise it only appears in the log.
            if (!GLFW.glfwJoystickIsGamepad(joy)
                || !GLFW.glfwGetGamepadState(joy, this.gp)) {
                continue;
            }
            pad = true;
            for (int b = 0; b < this.buttons.length; b++) {
                this.buttons[b] |= this.gp.buttons(b) == GLFW.GLFW_PRESS;
            }
            for (int a = 0; a < this.axes.length; a++) {
                float val = this.gp.axes(a);
                /* gatilhos: vale o mais apertado; sticks: a maior magnitude */
                boolean gatilho = (a == GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER
                    || a == GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER);
                // Example with two pads: left X readings of -0.8 and 0.3 keep -0.8 because it has
                // the larger magnitude. A trigger reading of 0.2 replaces the -1 baseline.
                if (gatilho ? val > this.axes[a]
                    : Math.abs(val) > Math.abs(this.axes[a])) {
                    this.axes[a] = val;
                }
            }
        }
        String visto = presentes.toString();
        if (!visto.equals(lastSeen)) {
            lastSeen = visto;
            System.out.println("[controles] " + (visto.isEmpty() ? "nenhum" : visto));
        }

        float ax = axis(pad, GLFW.GLFW_GAMEPAD_AXIS_LEFT_X);
        float ay = axis(pad, GLFW.GLFW_GAMEPAD_AXIS_LEFT_Y);
        // Trigger range is -1..1, so a value above 0.3 means the trigger is a little past halfway.
        boolean padEsq = pad && axis(pad, GLFW.GLFW_GAMEPAD_AXIS_LEFT_TRIGGER) > 0.3f;
        boolean padDir = pad && axis(pad, GLFW.GLFW_GAMEPAD_AXIS_RIGHT_TRIGGER) > 0.3f;
        /* controle OU teclado */
        boolean esquerda = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_DPAD_LEFT) || ax < -0.5f
            || teclas.seg("left");
        boolean direita = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_DPAD_RIGHT) || ax > 0.5f
            || teclas.seg("right");
        boolean cima = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_DPAD_UP) || teclas.seg("up");
        boolean baixo = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_DPAD_DOWN) || teclas.seg("down");
        boolean aPad = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_A) || teclas.seg("a");
        boolean bPad = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_B) || teclas.seg("b");
        boolean fireX = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_X) || teclas.seg("x");
        boolean lsk = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_Y) || teclas.seg("y");
        boolean lbPad = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_LEFT_BUMPER) || padEsq
            || teclas.seg("lb");
        boolean rbPad = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_RIGHT_BUMPER) || padDir
            || teclas.seg("rb");
        boolean backPad = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_BACK) || teclas.seg("back");
        boolean startPad = btn(pad, GLFW.GLFW_GAMEPAD_BUTTON_START) || teclas.seg("start");

        if (teclas.teste()) {
            /* mostra os botões lidos quando mudam */
            String lido = ""
                + (aPad ? "a " : "") + (bPad ? "b " : "")
                + (fireX ? "x " : "") + (lsk ? "y " : "")
                + (lbPad ? "lb " : "") + (rbPad ? "rb " : "")
                + (backPad ? "back " : "") + (startPad ? "start " : "")
                + (esquerda ? "left " : "") + (direita ? "right " : "")
                + (cima ? "up " : "") + (baixo ? "down " : "");
            if (!lido.equals(ultimoTeste)) {
                ultimoTeste = lido;
                System.out.println("[teclado] botões " + (lido.isEmpty()
                    ? "(nenhum)" : lido.trim()));
            }
        }

        // Rebuilt every frame and indexed by idx: LEFT (-3) goes to slot 3, '#' to slot 35, and
        // '0' to slot 48.
        boolean[] want = new boolean[256];
        int st = gameState();

        // In-game map. A also sends UP. B, LB, the left trigger, d-pad down, or the stick held
        // down past 0.7 send DOWN. X, RB or the right trigger send FIRE. Back sends '#' and Start
        // sends RSK.
        if (st == ST_JOGANDO) {
            /* em jogo */
            setKey(want, LEFT, esquerda);
            setKey(want, RIGHT, direita);
            setKey(want, UP, aPad || cima);
            setKey(want, DOWN, bPad || lbPad || baixo || ay > 0.7f);
            setKey(want, FIRE, fireX || rbPad);
            setKey(want, LSK, lsk);
            setKey(want, POUND, backPad);
            setKey(want, RSK, startPad);
        } else {
            /* mapas, menus, diálogos */
            setKey(want, LEFT, esquerda);
            setKey(want, RIGHT, direita);
            setKey(want, UP, cima || ay < -0.6f);
            setKey(want, DOWN, baixo || ay > 0.6f);
            setKey(want, LSK, aPad || lsk || startPad && !pausa(st));
            setKey(want, FIRE, fireX);
            setKey(want, RSK, bPad || startPad && pausa(st));
        }

        /* teclas fixas do teclado: teclado numérico, * e #, Q = LSK, W = RSK */
        for (int d = 0; d <= 9; d++)
            if (key(GLFW.GLFW_KEY_KP_0 + d))
                setKey(want, '0' + d, true);
        if (key(GLFW.GLFW_KEY_KP_MULTIPLY)) setKey(want, STAR, true);
        if (key(GLFW.GLFW_KEY_KP_DIVIDE)) setKey(want, POUND, true);
        if (key(GLFW.GLFW_KEY_Q)) setKey(want, LSK, true);
        if (key(GLFW.GLFW_KEY_W)) setKey(want, RSK, true);

        /* solta o que saiu do desejado, depois pressiona o que entrou */
        for (int i = 0; i < 256; i++) {
            if (this.down[i] && !want[i]) {
                this.down[i] = false;
                // code(i) turns the slot index back into the Platform code, for example slot 3
                // into -3 (LEFT).
                Platform.key(code(i), false);
            }
        }
        for (int i = 0; i < 256; i++) {
            if (!this.down[i] && want[i]) {
                this.down[i] = true;
                Platform.key(code(i), true);
            }
        }
    }

    /**
     * Persists across update() calls and mirrors what was last sent to Platform as pressed.
     */
    private final boolean[] down = new boolean[256];

    private static int idx(int v) {
        return v < 0 ? -v : v;
    }

    /**
     * The inverse of idx: slots 1..7 hold the negative codes, and every positive code set here is
     * at least 35, so i < 10 separates the two cases.
     */
    private static int code(int i) {
        return i < 10 ? -i : i;
    }

    /**
     * This only ever sets a slot, so several sources mapped to the same code combine as OR.
     */
    private static void setKey(boolean[] want, int codigo, boolean pressed) {
        if (pressed) want[idx(codigo)] = true;
    }

}
