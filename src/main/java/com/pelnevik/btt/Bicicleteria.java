/*
 * Holds one bike shop with the name of its city, filled field by field through setters.
 * DatabaseHelper builds these when it reads shops, MenuActivity shows each as name and city in its
 * list, and MenuActivityTest fills one to insert. id, lat and lng can be set but have no getter
 * here, so only the other six fields can be read back.
 */
package com.pelnevik.btt;

/**
 * A bike shop as DatabaseHelper reads it from bicicleteria, with the name of its city.
 */
public class Bicicleteria {

    private int id;
    private String nombre;
    private String telefono;
    private String direccion;
    private String email;
    private String www;
    private String nombreCiudad;
    /**
     * Coordinates are kept as text, exactly as they were set.
     */
    private String lat;
    private String lng;

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTelefono() {
        return telefono;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWww() {
        return www;
    }

    public void setWww(String www) {
        this.www = www;
    }

    public String getNombreCiudad() {
        return nombreCiudad;
    }

    public void setNombreCiudad(String nombreCiudad) {
        this.nombreCiudad = nombreCiudad;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }
}
