package com.evvador.activities;

public interface AutomaticLogOutInterface {
    void _logIn();
}
