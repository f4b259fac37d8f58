package com.qualadex.editran.AEB43;

/**
  Tipo de validación para la norma AEB 43
*/
public enum TipoValidacion { Estricta, Permisiva; }
