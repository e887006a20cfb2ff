// Stand-in for the emoji-click listener of ankushsachdeva's emojicon library (not served), under
// the names the code uses.
package github.ankushsachdeva.emojicon;

public class b {
    public interface b_2 {
        void a(j.a emojicon);
    }
}
