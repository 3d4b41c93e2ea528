package c.a.c.t;

import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Represents a generic type {@code T}. Clients create an anonymous subclass
 * of this class so that the type argument can be read back at runtime.
 *
 * @param <T> the represented type
 */
public class a_2<T> {

    /**
     * Reads the type from the type argument of the subclass.
     */
    protected a_2() {
        this.b = b(getClass());
        this.a = (Class<? super T>) $Gson$Types.getRawType(b);
        this.c_4 = b.hashCode();
    }

    a_2(Type type) {
        com.google.gson.internal.$Gson$Preconditions.checkNotNull(type);
        this.b = $Gson$Types.canonicalize(type);
        this.a = (Class<? super T>) $Gson$Types.getRawType(this.b);
        this.c_4 = this.b.hashCode();
    }

    /**
     * Creates a new instance for the given class.
     *
     * @param rawType the class to wrap
     * @param <T> the type represented by {@code rawType}
     * @return a new instance
     */
    public static <T> a_2<T> a(Class<T> rawType) {
        return new a_2<>(rawType);
    }

    /**
     * Creates a new instance for the given type.
     *
     * @param type the type to wrap
     * @return a new instance
     */
    public static a_2<?> a(Type type) {
        return new a_2<>(type);
    }

    /**
     * Returns the first type argument of the generic superclass of {@code subclass}.
     *
     * @throws RuntimeException if the superclass carries no type parameter.
     */
    static Type b(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    final Class<? super T> a;
    final Type b;

    final int c_4;

    /**
     * Returns the raw (non-generic) type for this type.
     */
    public final Class<? super T> a() {
        return a;
    }

    /**
     * Gets underlying {@code Type} instance.
     */
    public final Type b() {
        return b;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof a_2<?>
                && $Gson$Types.equals(b, ((a_2<?>) o).b);
    }

    @Override
    public final int hashCode() {
        return c_4;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(b);
    }
}
