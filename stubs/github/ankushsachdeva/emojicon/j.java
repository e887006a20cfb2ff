// SKELETON: the suggestions helper fills this in.
package github.ankushsachdeva.emojicon;

public class j {
    public static class a {
        private final String text;
        public a(String text) { this.text = text; }
        public String d() { return text; }
    }
}
