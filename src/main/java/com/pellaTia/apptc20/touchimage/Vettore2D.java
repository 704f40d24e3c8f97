/*
 * Mutable 2D float vector for view positions and finger movement. Null inputs to the copy
 * constructor and set give zero, and aggiungi ignores them. sottrai needs both arguments non-null
 * and returns a new vector.
 */
package com.pellaTia.apptc20.touchimage;

public class Vettore2D {

    private float x, y;

    public Vettore2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vettore2D(Vettore2D input) {
        if (input == null) {
            this.x = 0;
            this.y = 0;
        } else {
            this.x = input.x;
            this.y = input.y;
        }
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void set(Vettore2D input) {
        if (input == null) {
            this.x = 0;
            this.y = 0;
        } else {
            this.x = input.getX();
            this.y = input.getY();
        }
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Euclidean length, for example (3,4) gives 5.
     */
    public float getLength() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public void aggiungi(Vettore2D altro) {
        if (altro != null) {
            this.x += altro.x;
            this.y += altro.y;
        }
    }

    /**
     * Returns sx minus dx as a new vector, leaving both inputs unchanged.
     */
    public static Vettore2D sottrai(Vettore2D sx, Vettore2D dx) {
        Vettore2D nuovo = new Vettore2D(sx.getX() - dx.getX(), sx.getY() - dx.getY());
        return nuovo;
    }

}
