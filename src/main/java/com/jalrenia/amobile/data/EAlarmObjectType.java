/*
 * Lists the kinds of object an alarm can concern and maps each one to a drawable resource id for
 * its icon; getIconId is the enum's only behaviour.
 */
package com.jalrenia.amobile.data;

import com.jalrenia.amobile.R;

public enum EAlarmObjectType {

    /**
     * Adding a constant here without a matching case in getIconId gives it the default icon rather
     * than a compile error.
     */
    HOSPITAL, BUILDING, INDUSTRY, RETIREMENT_HOME, GAS_STATION, CHEMICAL_INDUSTRY, POWER_PLANT, BUSINESS, RESTAURANT, OTHER, BAB, BS, TUNNEL, AIRPORT, THEATRE, MUSEUM, BANK, HARBOR, CHURCH, MISC, HOTEL, PARKING_LOT, SCHOOL, KINDERGARDEN, REFUGEE_HOME, DISABLED_HOME, TRAIN_STATION, STADIUM, SPORTS_CENTER, FIRE_STATION, STORAGE_HALL, CARRIER, TANK_FARM, SKYSCRAPER, BUILDING_WITH_PV, ASSISTED_LIVING;

    /**
     * Returns an id from the generated R class; such ids can change between builds, so persist the
     * constant, not the returned int.
     */
    public int getIconId() {

        // OTHER has no case of its own and, like any constant not listed, falls through to the
        // default home_2 icon.
        switch (this) {

            case HOSPITAL:
                return R.drawable.hospital_building;
            case BUILDING:
                return R.drawable.apartment_3;
            case INDUSTRY:
                return R.drawable.factory;
            case RETIREMENT_HOME:
                return R.drawable.seniorsite;
            case GAS_STATION:
                return R.drawable.fillingstation;
            case CHEMICAL_INDUSTRY:
                return R.drawable.chemistry_2;
            case POWER_PLANT:
                return R.drawable.powerplant;
            case BUSINESS:
                return R.drawable.office_building;
            case RESTAURANT:
                return R.drawable.restaurant;
            case BAB:
                return R.drawable.bab;
            case BS:
                return R.drawable.bs;
            case TUNNEL:
                return R.drawable.tunnel;
            case AIRPORT:
                return R.drawable.airport;
            case THEATRE:
                return R.drawable.theater;
            case MUSEUM:
                return R.drawable.museum_art;
            case BANK:
                return R.drawable.bank;
            case HARBOR:
                return R.drawable.harbor;
            case CHURCH:
                return R.drawable.church_2;
            case MISC:
                return R.drawable.star_3;
            case HOTEL:
                return R.drawable.hotel;
            case PARKING_LOT:
                return R.drawable.parkinggarage;
            case SCHOOL:
                return R.drawable.school;
            case KINDERGARDEN:
                return R.drawable.smiley_happy;
            case REFUGEE_HOME:
                return R.drawable.group_2;
            case DISABLED_HOME:
                return R.drawable.disability;
            case TRAIN_STATION:
                return R.drawable.train;
            case STADIUM:
                return R.drawable.stadium;
            case SPORTS_CENTER:
                return R.drawable.soccer;
            case FIRE_STATION:
                return R.drawable.firestation;
            case STORAGE_HALL:
                return R.drawable.warehouse_2;
            case CARRIER:
                return R.drawable.truck3;
            case TANK_FARM:
                return R.drawable.pond;
            case SKYSCRAPER:
                return R.drawable.moderntower_2;
            case BUILDING_WITH_PV:
                return R.drawable.solarenergy;
            case ASSISTED_LIVING:
               return R.drawable.communitycentre;
            default:
                return R.drawable.home_2;
        }
    }
}
