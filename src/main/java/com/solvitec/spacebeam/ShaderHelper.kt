package com.solvitec.spacebeam

import android.opengl.GLES20
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ShaderHelper {
    private const val TAG = "ShaderHelper"

    /** Full-screen quad as a triangle strip: x, y, u, v per vertex. */
    private val quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        put(floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f))
    }

    private fun compile(type: Int, src: String): Int {
        val s = GLES20.glCreateShader(type)
        GLES20.glShaderSource(s, src)
        GLES20.glCompileShader(s)
        val ok = IntArray(1)
        GLES20.glGetShaderiv(s, GLES20.GL_COMPILE_STATUS, ok, 0)
        if (ok[0] == 0) Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(s))
        return s
    }

    /** Compiles and links [vertex] and [fragment]; failures are logged. */
    fun createProgram(vertex: String, fragment: String): Int {
        val p = GLES20.glCreateProgram()
        GLES20.glAttachShader(p, compile(GLES20.GL_VERTEX_SHADER, vertex))
        GLES20.glAttachShader(p, compile(GLES20.GL_FRAGMENT_SHADER, fragment))
        GLES20.glLinkProgram(p)
        val ok = IntArray(1)
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, ok, 0)
        if (ok[0] == 0) Log.e(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(p))
        return p
    }

    /** Binds the quad to [program]'s attributes `p` (position) and `t` (texture coordinate). */
    fun bindQuad(program: Int) {
        for ((name, offset) in listOf("p" to 0, "t" to 2)) {
            val loc = GLES20.glGetAttribLocation(program, name)
            if (loc < 0) continue
            quad.position(offset)
            GLES20.glVertexAttribPointer(loc, 2, GLES20.GL_FLOAT, false, 16, quad)
            GLES20.glEnableVertexAttribArray(loc)
        }
    }
}
