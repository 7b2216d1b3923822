package sample.shop;

// An application class whose charge method is hooked in the settings.
public class Payment {
    public boolean charge(String card) {
        return check(card);
    }

    boolean check(String card) {
        // Any non-null card passes, even an empty one.
        return card != null;
    }
}
