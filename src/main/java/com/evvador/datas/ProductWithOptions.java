/*
 * Declares no members; implementing it only tags a class with this type.
 */
package com.evvador.datas;

public interface ProductWithOptions {

}
