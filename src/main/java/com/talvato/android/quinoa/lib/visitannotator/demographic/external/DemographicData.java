package com.talvato.android.quinoa.lib.visitannotator.demographic.external;

import com.google.gson.annotations.SerializedName;

/**
 * Demographic facts about the user that the host app passes in with Sense360.passDemographicData.
 * Each value is optional; one left null is not reported.
 */
public class DemographicData {

    /**
     * Integer rather than int, so a missing age stays null and is left out rather than reported as
     * 0.
     */
    @SerializedName("age")
    private Integer age;

    @SerializedName("birth_year")
    private Integer birthYear;

    @SerializedName("ethnicity")
    private String ethnicity;

    @SerializedName("gender")
    private String gender;

    /**
     * Strings are passed through as given; no set of allowed values is checked here.
     */
    @SerializedName("income")
    private String income;

    @SerializedName("marital_status")
    private String maritalStatus;

    public DemographicData(Integer age, Integer birthYear, String ethnicity, String gender, String income,
                           String maritalStatus) {
        this.age = age;
        this.birthYear = birthYear;
        this.ethnicity = ethnicity;
        this.gender = gender;
        this.income = income;
        this.maritalStatus = maritalStatus;
    }

    public Integer getAge() {
        return age;
    }

    public Integer getBirthYear() {
        return birthYear;
    }

    public String getEthnicity() {
        return ethnicity;
    }

    public String getGender() {
        return gender;
    }

    public String getIncome() {
        return income;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }
}
