/*
 * parseNetworkResponse rejects a non-2xx status and reads the body. It then works out T by walking
 * the generic superclasses of the runtime class, and returns the body as is or has Gson parse it
 * into T.
 */
package com.galdeza.libs.util.data.okhttpUtil.callback;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

/**
 * Parses the reply body into T, the type argument the subclass gives: a String is the body as it
 * is, any other type is read from JSON. An HTTP error status or a body that is not that JSON
 * reaches onError.
 */
public abstract class GenericsCallback<T> extends Callback<T> {
    /**
     * Gson instances are thread-safe, so one serves every network thread.
     */
    private static final Gson GSON = new Gson();

    @Override
    @SuppressWarnings("unchecked")
    public T parseNetworkResponse(Response response, Exception e) throws Exception {
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code());
        }
        // Reading consumes the body; execute closes the response afterwards.
        String body = response.body().string();
        Type type = resolveType();
        if (type == String.class) {
            return (T) body;
        }
        T result = GSON.fromJson(body, type);
        // Gson returns null for an empty body, which is turned into an error instead of a null
        // result.
        if (result == null) {
            throw new IOException("empty reply");
        }
        return result;
    }

    // Follows the type arguments from the concrete class up to GenericsCallback's T.
    private Type resolveType() {
        Map<TypeVariable<?>, Type> arguments = new HashMap<>();
        // Walks from the runtime class up to GenericsCallback, mapping each superclass's type
        // variables to the arguments given.
        for (Class<?> c = getClass(); c != GenericsCallback.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                ParameterizedType parameterized = (ParameterizedType) superType;
                TypeVariable<?>[] variables = ((Class<?>) parameterized.getRawType()).getTypeParameters();
                for (int i = 0; i < variables.length; i++) {
                    Type argument = parameterized.getActualTypeArguments()[i];
                    // An argument that is a type variable of a subclass is replaced by what it was
                    // bound to earlier. Example: a subclass of DataGenericsCallback<BaseData>
                    // first maps DataGenericsCallback's T to BaseData, and then GenericsCallback's
                    // T to that same BaseData.
                    arguments.put(variables[i], arguments.getOrDefault(argument, argument));
                }
            }
        }
        Type type = arguments.get(GenericsCallback.class.getTypeParameters()[0]);
        // An unresolved T, such as one from a raw subclass or a generic array type, falls back to
        // returning the body as a String.
        return type instanceof Class || type instanceof ParameterizedType ? type : String.class;
    }
}
