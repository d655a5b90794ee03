// Stand-in for Mojang's DataFixerUpper API: the outcome of an encode or decode, a value or an error.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    /** The error part of a failed result. */
    public record Error<R>(String message) {
    }

    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        // DataFixerUpper keeps the supplier and builds the message only when asked, while this
        // stub calls it at once; its errors also carry no partial result.
        return new DataResult<>(null, message.get());
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isError() {
        return error != null;
    }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(error)) : Optional.empty();
    }

    public R getOrThrow() {
        if (isError()) throw new IllegalStateException(error);
        return value;
    }

    public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
        return isError() ? new DataResult<>(null, error) : success(function.apply(value));
    }

    public <U> DataResult<U> flatMap(Function<? super R, ? extends DataResult<U>> function) {
        return isError() ? new DataResult<>(null, error) : function.apply(value);
    }

    @Override
    public String toString() {
        return isError() ? "DataResult.Error[" + error + "]" : "DataResult.Success[" + value + "]";
    }
}
