// Stand-in for the HTTP library's basic name/value pair (obfuscated name): holds the pair that
// ServerPostTask puts into the form body.
package a.a.a.a.a;

public class a_2 implements a.a.a.a.a_2 {

    private final String name;
    private final String value;

    public a_2(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String a() {
        return name;
    }

    public String b() {
        return value;
    }
}
