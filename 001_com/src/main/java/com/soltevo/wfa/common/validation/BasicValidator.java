/*
 * Runs Bean Validation on an object and renders the resulting constraint violations as text.
 * validate returns the raw violation set, while toString copies the set into a list and prints it
 * without sorting through an anonymous CollectionPrinter. The printer uses either a detailed
 * multi-line form or a message-only form.
 */
package com.soltevo.wfa.common.validation;

import com.soltevo.wfa.common.CollectionPrinter;

import java.util.ArrayList;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

public class BasicValidator {
	
	public static <T> Set<ConstraintViolation<T>> validate(T object) {
		
		// A new factory is built for every call rather than kept between calls.
		ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
		Validator validator = factory.getValidator();
		return validator.validate(object);
    }
	
	public static <T> String toString(Set<? extends ConstraintViolation<T>> constraintViolations, final boolean displayFullDetails){
		CollectionPrinter<ConstraintViolation> collectionPrinter = new CollectionPrinter<ConstraintViolation>(){

			@Override
			public String text(
					@SuppressWarnings("rawtypes") ConstraintViolation constraintViolation) {
				
				StringBuilder stringBuilder = new StringBuilder();
				// The detailed form starts with a newline, then puts the message, the leaf bean
				// and the property path each on its own line. The short form is just the message
				// followed by a newline.
				if(displayFullDetails){
					stringBuilder.append("\n");
					stringBuilder.append("message : ");
					stringBuilder.append(constraintViolation.getMessage());
					stringBuilder.append("\n");
					stringBuilder.append("class : ");
					stringBuilder.append(constraintViolation.getLeafBean());
					stringBuilder.append("\n");
					stringBuilder.append("property path : ");
					stringBuilder.append(constraintViolation.getPropertyPath());
				}
				else{
					stringBuilder.append(constraintViolation.getMessage()).append("\n");
				}
				return stringBuilder.toString();
			}
			
		};
		// Because no sort is applied, entries keep the iteration order of the given set.
		return collectionPrinter.toStringNoSort(new ArrayList(constraintViolations));

	}
	
	/**
	 * Defaults to the detailed form.
	 */
	public static <T> String toString(Set<ConstraintViolation<T>> constraintViolations){
		return toString(constraintViolations, true);
	}
	
}
