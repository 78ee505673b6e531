package com.capgemini.capcafe.model;

/**
 * Body of the journey builder contact call.
 */
public class ContactDetailMC {
}
