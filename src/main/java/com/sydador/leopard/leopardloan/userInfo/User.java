/*
 * Holds one loan entry as four strings (type, interest rate, range and icon), all set together by
 * the constructor and readable either through the public fields or through the getter and setter
 * pairs.
 */
package com.sydador.leopard.leopardloan.userInfo;

/**
 * Description 用户信息实体类
 */

public class User {
    public String loanType;
    public String loanInterestRate;
    public String loanRange;
    public String loanIcon;

    public String getLoanType() {
        return loanType;
    }

    public void setLoanType(String loanType) {
        this.loanType = loanType;
    }

    public String getLoanInterestRate() {
        return loanInterestRate;
    }

    public void setLoanInterestRate(String loanInterestRate) {
        this.loanInterestRate = loanInterestRate;
    }

    public String getLoanRange() {
        return loanRange;
    }

    public void setLoanRange(String loanRange) {
        this.loanRange = loanRange;
    }

    public String getLoanIcon() {
        return loanIcon;
    }

    public void setLoanIcon(String loanIcon) {
        this.loanIcon = loanIcon;
    }

    /**
     * The only constructor, so every instance needs all four values up front; none are checked, so
     * a null is stored as given.
     */
    public User(String loanType, String loanInterestRate, String loanRange, String loanIcon) {
        this.loanType = loanType;
        this.loanInterestRate = loanInterestRate;
        this.loanRange = loanRange;
        this.loanIcon = loanIcon;
    }
}
