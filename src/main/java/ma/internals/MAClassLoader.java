package ma.internals;

/** Application class loader
 */
public class MAClassLoader extends ClassLoader 
{
}
