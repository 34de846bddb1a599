/*
 * A question and an answer, each held as _en and _ar string variants.
 */
package net.pellavex.garcon.model;

public class FAQEntity {

    public String question_en;
    public String question_ar;
    public String answer_en;
    public String answer_ar;

}
