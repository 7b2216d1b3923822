package sample.hidden;

// A class of a package that the settings leave out.
public class Audit {
    /**
     * Reached from Cart.toString, so a traced class calls into a left-out package.
     */
    public String note() {
        return "audit";
    }
}
