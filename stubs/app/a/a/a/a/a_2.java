// Stand-in for the HTTP library's name/value pair interface (obfuscated name):
// a() is the name, b() the value.
package a.a.a.a;

public interface a_2 {

    String a();

    String b();
}
