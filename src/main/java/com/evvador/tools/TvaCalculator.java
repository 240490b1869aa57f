/*
 * Splits amounts between the two VAT rates of a VATGroup once, in the constructor, and keeps the
 * results for the getters, which only read them. The accessories amount is shared out by the
 * group's first percentage into two tax-inclusive parts. Each part is divided by its rate's
 * coefficient to give the pre-tax amount and the tax. The base price is shared by the same
 * percentage to give the two discount amounts.
 */
package com.evvador.tools;

import com.evvador.datas.VATGroup;

public class TvaCalculator {

    private static final String TAG = "TvaCalculator";

    private VATGroup tvaCode;

    private double priceTTC_1;
    private double priceTTC_2;

    private double priceHT_1;
    private double priceHT_2;

    private double priceDiscount_1;
    private double priceDiscount_2;

    private double priceTVA_1;
    private double priceTVA_2;

    private double coefficient1;
    private double coefficient2;

    /**
     * Example: accessories 10, first share 40%, rates 20 and 5.5. The parts are 4.00 and 6.00, the
     * coefficients 1.2 and 1.055, the pre-tax amounts 3.33 and 5.69, and the taxes 0.67 and 0.31.
     */
    public TvaCalculator(VATGroup tvaCode, double priceBase, double discount, double priceAccessories) {

        this.tvaCode = tvaCode;

        //On calcule la part du prix soumise au premier taux du tvaCode passé en paramètres
        double tva_1 = Tools.round((priceAccessories * this.tvaCode.getPercentTva1())/100, 2);

        //Le reste du prix est soumis au second taux
        priceTTC_1 = tva_1;
        // Taking the second part as the remainder makes the two parts add back up to the
        // accessories amount.
        priceTTC_2 = Tools.round(priceAccessories - priceTTC_1, 2);

        double tva_2 = Tools.round((priceBase * this.tvaCode.getPercentTva1())/100, 2);
        double priceWithoutTva = Tools.round(priceBase - tva_2, 2);

        // The discount percentage is applied to each share of priceBase: base 50, share 40% and
        // discount 10 give shares 20 and 30 and discounts 2.00 and 3.00.
        priceDiscount_1 = Tools.round( (tva_2 * discount)/100, 2);
        priceDiscount_2 = Tools.round( (priceWithoutTva * discount)/100, 2);

        this.coefficient1 = getCoefficient( getRate1() );
        this.coefficient2 = getCoefficient( getRate2() );

        priceHT_1 = Tools.round(priceTTC_1 / this.coefficient1, 2);
        priceHT_2 = Tools.round(priceTTC_2 / this.coefficient2, 2);

        // The tax is taken as a difference, so each tax-inclusive part is its pre-tax amount plus
        // its tax at two decimals.
        priceTVA_1 = Tools.round(priceTTC_1 - priceHT_1, 2);
        priceTVA_2 = Tools.round(priceTTC_2 - priceHT_2, 2);

    }

    public double getPriceDiscount_1() {
        return priceDiscount_1;
    }

    public double getPriceDiscount_2() {
        return priceDiscount_2;
    }

    /**
     * Rate 20 gives 1.2 and rate 5.5 gives 1.055, rounded to three decimals.
     */
    private double getCoefficient( double rate ){
        return Tools.round( 1 + (rate/100), 3);
    }

    public double getCoefficient1() {
        return coefficient1;
    }

    public double getCoefficient2() {
        return coefficient2;
    }

    public double getPriceTTC_1() {
        return priceTTC_1;
    }

    public double getPriceTTC_2() {
        return priceTTC_2;
    }

    public VATGroup getTvaCode() {
        return tvaCode;
    }

    public double getPriceHT_1() {
        return priceHT_1;
    }

    public double getPriceHT_2() {
        return priceHT_2;
    }

    public double getPriceTVA_1() {
        return priceTVA_1;
    }

    public double getPriceTVA_2() {
        return priceTVA_2;
    }



    /**
     * This is the percent of the group's first VAT entry, which is not the same value as
     * getPercentTva1, the one that shares out the amounts.
     */
    public double getRate1(){
        return tvaCode.getTva1().getPercent();
    }

    public double getRate2(){
        return tvaCode.getTva2().getPercent();
    }
}
