/*
 * Declares an empty public class with no fields or methods.
 */
package com.pellaTia.apptc20.fragments;

public class prova {}
