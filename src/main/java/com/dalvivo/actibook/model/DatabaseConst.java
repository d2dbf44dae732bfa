package com.dalvivo.actibook.model;

/**
 * Constants shared by the table models; Model implements it, so every model sees them. No model
 * refers to any yet: each writes its table names in its SQL.
 */
public interface DatabaseConst {
}
