/* Plain stand-in for the OM SDK's JavaScript service script, which comes with the OM SDK partner
   library that no package registry serves. It only marks that the service script is in the page. */
window.omidSessionInterface = window.omidSessionInterface || {};
