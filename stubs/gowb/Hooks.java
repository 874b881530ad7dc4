package gowb;

/**
 * Stand-in dos ganchos no jogo, que não está aqui: só o estado do jogo.
 * Começa num menu (1) e muda quando uma tecla é solta: LSK no menu
 * entra em jogo (100), RSK em jogo pausa (102), RSK na pausa volta (100).
 */
final class Hooks {
    private static int estado = 1;

    static int estado() { return estado; }

    /* tecla solta, repassada pelo Platform */
    static void solta(int codigo) {
        if (estado == 1 && codigo == Input.LSK) estado = 100;
        else if (estado == 100 && codigo == Input.RSK) estado = 102;
        else if (estado == 102 && codigo == Input.RSK) estado = 100;
    }
}
