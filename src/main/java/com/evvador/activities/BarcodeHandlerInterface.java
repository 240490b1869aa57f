package com.evvador.activities;

public interface BarcodeHandlerInterface {
    void _handleBarCode(String barcode);
}
