/*
 * User is declared here with no properties, constructors or members.
 */
package com.brivalin.models

class User
