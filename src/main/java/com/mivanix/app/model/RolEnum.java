/*
 * Three user roles. Each toString returns the constant's own name.
 */
package com.mivanix.app.model;

public enum RolEnum {
	
	ADMIN{
		@Override
		public String toString(){
			return "ADMIN";
		}
	},TAXISTA{
		@Override
		public String toString(){
			return "TAXISTA";
		}
	},CLIENTE{
		@Override
		public String toString() {
			return "CLIENTE";
		}
	}

}
