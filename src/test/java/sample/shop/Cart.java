package sample.shop;

// An application class: traced as POJO methods, measured by its arguments.
public class Cart {
    public int total(int quantity) {
        // price() is 7, so total(3) is 21.
        return price() * quantity;
    }

    private int price() {
        return 7;
    }

    public String plan(String name) {
        return name;
    }

    public void fail() {
        throw new IllegalStateException("empty cart");
    }

    public String toString() {
        // This calls into sample.hidden, which the settings leave out.
        return new sample.hidden.Audit().note();
    }
}
