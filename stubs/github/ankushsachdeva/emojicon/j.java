// Stand-in for the emoji of ankushsachdeva's emojicon library (not served), under the names the
// code uses: d() is the emoji's text.
package github.ankushsachdeva.emojicon;

public class j {
    public static class a {
        private final String text;

        public a(String text) {
            this.text = text;
        }

        public String d() {
            return text;
        }
    }
}
