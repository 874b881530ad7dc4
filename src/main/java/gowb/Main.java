/*
 * Starts GLFW and opens a 640x480 window with no client API, then each frame polls events, updates
 * one Input and sleeps, until the window is asked to close; GLFW is then terminated.
 */
package gowb;

import org.lwjgl.glfw.GLFW;

/** Início: abre a janela de onde o teclado é lido e atualiza o Input a cada quadro. */
public final class Main {
    public static void main(String[] args) throws InterruptedException {
        if (!GLFW.glfwInit()) throw new IllegalStateException("glfwInit falhou");
        /* sem contexto GL: o desenho é do Platform */
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        long window = GLFW.glfwCreateWindow(640, 480, "gowb", 0L, 0L);
        Input input = new Input(window);
        while (!GLFW.glfwWindowShouldClose(window)) {
            GLFW.glfwPollEvents();
            // Runs after glfwPollEvents, so the key state it reads includes this frame's events.
            input.update();
            Thread.sleep(16);               /* ~60 quadros por segundo */
        }
        GLFW.glfwTerminate();
    }
}
