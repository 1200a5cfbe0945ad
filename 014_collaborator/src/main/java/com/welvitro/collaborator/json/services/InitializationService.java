/*
 * Only initDatabase carries NoAuthRequired; initProduct, which takes an InitProductRequest, does
 * not.
 */
package com.welvitro.collaborator.json.services;

import com.welvitro.collaborator.json.interfaces.session.request.InitProductRequest;

public interface InitializationService
{
  @NoAuthRequired
  void initDatabase();

  void initProduct( InitProductRequest req );
}
