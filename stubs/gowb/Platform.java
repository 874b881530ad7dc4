package gowb;

/**
 * Stand-in da plataforma do celular que roda o jogo, que não está aqui:
 * mostra cada tecla no console e repassa as soltas ao jogo (Hooks).
 */
final class Platform {
    static void key(int codigo, boolean apertada) {
        if (!apertada) Hooks.solta(codigo);
        System.out.println("[platform] " + codigo + (apertada ? " apertada" : " solta")
            + " (estado " + Hooks.estado() + ")");
    }
}
