class Owner {}
