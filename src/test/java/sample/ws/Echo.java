package sample.ws;

// An application's web service.
public interface Echo {
    /**
     * The SAAJ and Axis calls build this by hand: operation echo, part arg0.
     */
    String echo(String text);
}
