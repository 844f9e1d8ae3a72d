package serialization.builtin;

import app.util.h0_2;
import app.util.i0_2;
import app.util.m_2;
import app.util.t_2;
import app.util.v_2;

import o7.c0_2;
import o7.z_2;

import v8.b_2;

import z8.a0_2;
import z8.a1_2;
import z8.c_2;
import z8.e0_2;
import z8.e_2;
import z8.f0_2;
import z8.f_2;
import z8.h_2;
import z8.i_2;
import z8.k_2;
import z8.l_2;
import z8.n_2;
import z8.o_2;
import z8.r_2;
import z8.s_2;
import z8.t0_2;
import z8.u0_2;
import z8.v0_2;
import z8.w0_2;
import z8.x0_2;
import z8.x_2;
import z8.y0_2;
import z8.y_2;
import z8.z0_2;

/**
 * No-argument accessors return the shared static c of each class. Receiver-style ones return the
 * static a, except x, which returns b.
 */
public abstract class BuiltinSerializersKt {
    public static final b_2 a() {
        return e_2.c;
    }

    public static final b_2 b() {
        return h_2.c;
    }

    public static final b_2 c() {
        return k_2.c;
    }

    public static final b_2 d() {
        return n_2.c;
    }

    public static final b_2 e() {
        return r_2.c;
    }

    public static final b_2 f() {
        return x_2.c;
    }

    /**
     * Builds a new c_2 around elementSerializer on every call, rather than returning a shared
     * instance.
     */
    public static final b_2 g(b_2 elementSerializer) {
        // Each argument is handed to t_2.f with its parameter name before it is used.
        t_2.f(elementSerializer, "elementSerializer");
        return new c_2(elementSerializer);
    }

    public static final b_2 h() {
        return e0_2.c;
    }

    /**
     * Builds a new a0_2 each call, passing the key serializer first and the value serializer
     * second.
     */
    public static final b_2 i(b_2 keySerializer, b_2 valueSerializer) {
        t_2.f(keySerializer, "keySerializer");
        t_2.f(valueSerializer, "valueSerializer");
        return new a0_2(keySerializer, valueSerializer);
    }

    public static final b_2 j() {
        return t0_2.c;
    }

    /**
     * The receiver only goes to t_2.f under the name "<this>". The result never depends on its
     * value.
     */
    public static final b_2 k(a8.e_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return f_2.a;
    }

    public static final b_2 l(a8.f_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return i_2.a;
    }

    public static final b_2 m(a8.h_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return l_2.a;
    }

    public static final b_2 n(m_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return o_2.a;
    }

    public static final b_2 o(a8.n_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return s_2.a;
    }

    public static final b_2 p(a8.s_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return y_2.a;
    }

    public static final b_2 q(v_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return f0_2.a;
    }

    public static final b_2 r(h0_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return u0_2.a;
    }

    public static final b_2 s(i0_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return v0_2.a;
    }

    public static final b_2 t(o7.y_2.a_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return w0_2.a;
    }

    public static final b_2 u(z_2.a_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return x0_2.a;
    }

    public static final b_2 v(o7.a0_2.a_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return y0_2.a;
    }

    public static final b_2 w(c0_2.a_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return z0_2.a;
    }

    public static final b_2 x(o7.e0_2 $this$serializer) {
        t_2.f($this$serializer, "<this>");
        return a1_2.b;
    }
}
