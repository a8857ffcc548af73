package ru.taltavia.faktura.jur.ui;

/**
 * Implemented by screens that set their own default title.
 */
public interface TitleInterface {
    /*
    * sets default title
    * */
    void setTitle();
}
