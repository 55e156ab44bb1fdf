/*
 * Empty base class that declares no fields or methods.
 */
package cn.melraro.nb.imagechooser.model;

public class BaseModel{
}
