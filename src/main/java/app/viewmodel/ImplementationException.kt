/*
 * Class cast error whose message names the class the caller was expected to implement.
 */
package app.viewmodel

class ImplementationException(clazz: Class<*>) :
    ClassCastException(String.format("You need to implement %s", clazz)) {
}
